/*
 * Pins down BalanceParser: candidate scores one chat line as a possible balance, decide and best
 * choose among candidates, payable works out what to send, and format prints it. Every line here
 * is read with the default keywords of a fresh Config, no custom regex and the names Alt1 and
 * Boss.
 */
package com.mibelix;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** How a chat line becomes a balance, and how the balance becomes what is paid. */
class BalanceParserTest {

    private static final List<String> KEYWORDS = new Config().balanceKeywords;

    private static BalanceParser.Candidate read(String line) {
        return BalanceParser.candidate(line, false, KEYWORDS, "", List.of("Alt1", "Boss"));
    }

    private static void assertAmount(String expected, BalanceParser.Candidate candidate) {
        // compareTo ignores scale, so 1970 matches 1.97E+3.
        assertEquals(0, new BigDecimal(expected).compareTo(candidate.amount().value()), candidate::toString);
    }

    @Test
    void balanceLinesAreReadWithTheirCodesSuffixesAndLookAlikes() {
        // Colour codes and the thousands comma are dropped.
        BalanceParser.Candidate plain = read("\u00A7aBalance: \u00A7f$1,234.56");
        assertAmount("1234.56", plain);
        assertTrue(plain.score() >= BalanceParser.STRONG_SCORE);

        BalanceParser.Candidate abbreviated = read("Balance: 1.97k");
        // 1.97k reads as 1970, marked abbreviated with its two shown decimals.
        assertAmount("1970", abbreviated);
        assertTrue(abbreviated.amount().abbreviated());
        assertEquals(2, abbreviated.amount().decimals());
        // Pays 1960, below the 1970 read, so an abbreviated balance is not paid in full.
        assertEquals("1960", BalanceParser.format(
                BalanceParser.payable(abbreviated.amount(), true, BigDecimal.ZERO, false)));

        assertAmount("2500000", read("Money: 2.5M"));
        // Small-capital letters and fullwidth digits are read too.
        assertAmount("50", read("\u0299\u1D00\u029F\u1D00\u0274\u1D04\u1D07: $\uFF15\uFF10"));
        assertEquals("balance", BalanceParser.normalize("\u0299\u1D00\u029F\u1D00\u0274\u1D04\u1D07"));
    }

    @Test
    void paymentsAndLinesWithoutABalanceWordAreNotBalances() {
        BalanceParser.Candidate paid = read("You paid Boss $100.");
        // Either no candidate or one under MIN_SCORE keeps a payment line from being taken.
        assertTrue(paid == null || paid.score() < BalanceParser.MIN_SCORE);
        assertNull(read("Welcome to the server, 42 players online"));

        int plain = read("Balance: $500").score();
        // A second amount, a received phrase or a plus sign each lower the score below that of a
        // bare balance line.
        assertTrue(read("Balance: $500, bank: $200").score() < plain);
        assertTrue(read("Balance: $500 received from Steve").score() < plain);
        assertTrue(read("Balance: +$500").score() < plain);
    }

    @Test
    void aCustomRegexTakesItsFirstGroupAndAnInvalidOneReadsNothing() {
        BalanceParser.Candidate purse = BalanceParser.candidate("Your Purse: 12.5k coins", false, KEYWORDS,
                "Purse: ([\\d,.]+[kmbt]?)", List.of());
        assertAmount("12500", purse);
        // A custom regex's first group gives the amount, and the match scores 100.
        assertEquals(100, purse.score());
        // A pattern that does not compile gives null instead of throwing.
        assertNull(BalanceParser.candidate("Your Purse: 12.5k coins", false, KEYWORDS, "Purse: ([", List.of()));
    }

    @Test
    void decideAcceptsOneTemplateAndBestTakesTheHighestScore() {
        BalanceParser.Candidate balance = read("Balance: $500");
        BalanceParser.Candidate other = read("You have 20 coins in the bank");
        // Per these cases, decide returns the candidate only when it is alone in the first list
        // and the second list holds nothing different.
        assertEquals(balance, BalanceParser.decide(List.of(balance), List.of(balance)));
        assertEquals(balance, BalanceParser.decide(List.of(balance), List.of()));
        assertNull(BalanceParser.decide(List.of(balance, other), List.of()));
        assertNull(BalanceParser.decide(List.of(balance), List.of(other)));
        assertEquals(balance, BalanceParser.best(List.of(read("Balance: $500, bank: $200"), balance)));
    }

    @Test
    void payableKeepsWhatIsAskedRoundsDownAndIsNeverNegative() {
        BalanceParser.Amount amount = read("Balance: $1,234.56").amount();
        // 1234.56 minus the 100 kept is 1134.56, cut to 1134 with the last flag set.
        assertEquals("1134", BalanceParser.format(BalanceParser.payable(amount, true, new BigDecimal("100"), true)));
        assertEquals("1234.56", BalanceParser.format(BalanceParser.payable(amount, true, BigDecimal.ZERO, false)));
        // Keeping 5000 of 1234.56 would go negative, so the result is 0.
        assertEquals("0", BalanceParser.format(BalanceParser.payable(amount, false, new BigDecimal("5000"), false)));
        assertEquals("1000", BalanceParser.format(new BigDecimal("1E+3")));
        assertEquals("12.5", BalanceParser.format(new BigDecimal("12.500")));
    }
}
