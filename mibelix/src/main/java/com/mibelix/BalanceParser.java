package com.mibelix;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Turns a raw balance-command reply into a payable amount.
 *
 * <p>Every message is scored: only a message that looks like a balance scores high
 * enough to be paid, and each extra amount in the message lowers the score.
 */
public final class BalanceParser {

    private BalanceParser() {
    }

    /**
     * A monetary amount found in a message.
     *
     * <p>{@code decimals} is the number of digits after the decimal point <em>as written</em>
     * ({@code 1.97} -> 2). {@code multiplier} is the value of the suffix, if any.
     */
    public record Amount(BigDecimal value, boolean abbreviated, int decimals, BigDecimal multiplier) {
    }

    /** A candidate balance found in one message. */
    public record Candidate(Amount amount, String template, int score, String line) {
    }

    /** Lowest score a candidate needs to be considered at all. */
    public static final int MIN_SCORE = 1;

    /** Score a live candidate needs when there are no saved candidates to compare with. */
    public static final int STRONG_SCORE = 3;

    private static final Pattern MONEY = Pattern.compile(
            "(?:([+\\-\u2212])|\\b(balance|bal|money|purse|coins|funds)\\s*:)?\\s*\\$?\\s*"
                    + "(?<![\\w.,])(\\d{1,3}(?:,\\d{3})+(?:\\.\\d+)?|\\d+(?:\\.\\d+)?)([kmbt])?(?![a-z0-9])",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern TRANSACTION = Pattern.compile(
            "\\b(?:paid|pays?|payment|sent|received|from|to|gave|given|transfer(?:red)?|deposited|withdrew)\\b",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern LEGACY_COLOR = Pattern.compile("\u00A7[0-9a-fk-orx]", Pattern.CASE_INSENSITIVE);

    private static final Pattern SPACES = Pattern.compile("\\s+");

    /** Characters in SMALL_CAPS are replaced by the character at the same index in SMALL_CAPS_PLAIN. */
    private static final String SMALL_CAPS = "\u1D00\u0299\u1D04\u1D05\u1D07\uA730\u0262\u029C\u026A\u1D0A\u1D0B\u029F\u1D0D"
            + "\u0274\u1D0F\u1D18\u01EB\u0280\uA731\u1D1B\u1D1C\u1D20\u1D21\u028F\u1D22\u0493\u0455";
    private static final String SMALL_CAPS_PLAIN = "abcdefghijklmnopqrstuvwyzfs";

    /** Strips colour codes, folds special characters to ASCII and collapses whitespace. */
    public static String normalize(String raw) {
        String uncolored = LEGACY_COLOR.matcher(raw).replaceAll("");
        StringBuilder out = new StringBuilder(uncolored.length());
        for (int i = 0; i < uncolored.length(); i++) {
            char c = uncolored.charAt(i);
            int small = SMALL_CAPS.indexOf(c);
            if (small >= 0) {
                out.append(SMALL_CAPS_PLAIN.charAt(small));
            } else if (c >= '\uFF10' && c <= '\uFF19') {
                out.append((char) ('0' + (c - '\uFF10')));
            } else if (c == '\uFF04') {
                out.append('$');
            } else if (c == '\u00A0' || c == '\u202F' || c == '\u2009') {
                out.append(' ');
            } else {
                out.append(c);
            }
        }
        return SPACES.matcher(out).replaceAll(" ").trim();
    }

    /**
     * Parses {@code text} into a scored candidate. Returns {@code null} when no usable
     * amount is found.
     */
    public static Candidate candidate(String text, boolean untrusted, List<String> keywords,
                                      String customRegex, List<String> ignoredMentions) {
        if (text == null) return null;
        String raw = normalize(text);
        if (raw.isEmpty()) {
            return null;
        }

        if (customRegex != null && !customRegex.isBlank()) {
            return fromCustomRegex(raw, customRegex);
        }

        String message = raw;
        if (ignoredMentions != null) {
            for (String name : ignoredMentions) {
                if (name != null && !name.isBlank()) {
                    message = Pattern.compile(Pattern.quote(name), Pattern.CASE_INSENSITIVE)
                            .matcher(message).replaceAll("");
                }
            }
        }
        String lower = message.toLowerCase(Locale.ROOT);

        boolean keywordMatch = false;
        if (keywords != null) {
            for (String keyword : keywords) {
                if (keyword != null && !keyword.isBlank()
                        && lower.contains(keyword.toLowerCase(Locale.ROOT))) {
                    keywordMatch = true;
                    break;
                }
            }
        }

        Amount amount = null;
        boolean sawKeyword = false;
        boolean prefixed = false;
        int amountCount = 0;
        Matcher m = MONEY.matcher(message);
        while (m.find()) {
            Amount parsed = toAmount(m.group(3), m.group(4));
            if (parsed == null) {
                continue;
            }
            amountCount++;
            boolean keywordAmount = m.group(2) != null;
            if (keywordAmount && !sawKeyword) {
                amount = parsed;
                prefixed = m.group(1) != null;
                sawKeyword = true;
            } else if (!keywordAmount && !sawKeyword) {
                amount = parsed;
                prefixed = m.group(1) != null;
            }
        }
        if (amount == null || (!sawKeyword && !keywordMatch)) {
            return null;
        }

        String pattern = MONEY.matcher(lower).replaceAll("");
        pattern = SPACES.matcher(pattern).replaceAll(" ").trim();
        int length = pattern.replaceAll("[^\\p{L}]", "").length();
        int score = 0;
        if (keywordMatch) score += 3;
        if (TRANSACTION.matcher(lower).find()) score -= 5;
        if (prefixed) score -= 5;
        score -= 2 * Math.min(amountCount - 1, 3);

        if (untrusted) {
            score -= 2;
        }
        if (length <= 24) {
            score += 1;
        } else if (length > 60) {
            score -= 2;
        }

        return new Candidate(amount, pattern, score, raw);
    }

    private static Candidate fromCustomRegex(String raw, String pattern) {
        try {
            Matcher selected = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(raw);
            if (!selected.find()) {
                return null;
            }

            String fragment = selected.groupCount() >= 1 && selected.group(1) != null
                    ? selected.group(1)
                    : selected.group();
            Matcher amount = MONEY.matcher(fragment.trim());
            if (!amount.find()) {
                return null;
            }

            Amount parsed = toAmount(amount.group(3), amount.group(4));
            if (parsed == null) {
                return null;
            }
            return new Candidate(parsed, "", 100, raw);
        } catch (PatternSyntaxException ignored) {
            return null;
        }
    }

    /**
     * Without saved candidates, accepts the live candidates only if they all share one
     * template and the last one is strong enough. Otherwise picks the best saved candidate
     * whose template also appears among the live ones.
     */
    public static Candidate decide(List<Candidate> live, List<Candidate> known) {
        if (live.isEmpty()) {
            return null;
        }
        if (known.isEmpty()) {
            Candidate unique = null;
            for (Candidate current : live) {
                if (current.score() < MIN_SCORE) continue;
                if (unique != null && !unique.template().equals(current.template())) return null;
                unique = current;
            }
            return unique != null && unique.score() >= STRONG_SCORE ? unique : null;
        }

        Candidate corroborated = null;
        for (Candidate current : known) {
            if (current.score() < MIN_SCORE || !containsTemplate(live, current.template())) continue;
            if (corroborated == null || current.score() > corroborated.score()) corroborated = current;
        }
        return corroborated;
    }

    /** Returns the first highest-scoring candidate that reaches {@link #MIN_SCORE}. */
    public static Candidate best(List<Candidate> candidates) {
        Candidate result = null;
        for (Candidate candidate : candidates) {
            if (candidate.score() < MIN_SCORE) continue;
            if (result == null || candidate.score() > result.score()) {
                result = candidate;
            }
        }
        return result;
    }

    private static boolean containsTemplate(List<Candidate> candidates, String template) {
        for (Candidate candidate : candidates) {
            if (candidate.template().equals(template)) return true;
        }
        return false;
    }

    private static Amount toAmount(String digits, String suffix) {
        try {
            String cleaned = digits.replace(",", "");
            int dot = cleaned.indexOf('.');
            int decimals = dot < 0 ? 0 : cleaned.length() - dot - 1;
            BigDecimal multiplier = multiplierFor(suffix);
            BigDecimal value = new BigDecimal(cleaned).multiply(multiplier);
            return new Amount(value, suffix != null, decimals, multiplier);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static BigDecimal multiplierFor(String suffix) {
        if (suffix == null) {
            return BigDecimal.ONE;
        }
        return switch (suffix.toLowerCase(Locale.ROOT)) {
            case "k" -> new BigDecimal("1000");
            case "m" -> new BigDecimal("1000000");
            case "b" -> new BigDecimal("1000000000");
            case "t" -> new BigDecimal("1000000000000");
            default -> BigDecimal.ONE;
        };
    }

    /**
     * Computes what to pay.
     *
     * <p>For an abbreviated amount with {@code trim} set, one unit of the last written
     * decimal place (at least the second) is subtracted, scaled by the suffix, since the
     * shown value may be rounded up. {@code keepOnAlt} is then subtracted; the result is
     * never negative.
     */
    public static BigDecimal payable(Amount amount, boolean trim, BigDecimal keepOnAlt, boolean wholeCoins) {
        BigDecimal result = amount.value();
        if (trim && amount.abbreviated()) {
            int places = Math.max(amount.decimals(), 2);
            BigDecimal step = BigDecimal.ONE.movePointLeft(places).multiply(amount.multiplier());
            result = result.subtract(step);
        }
        if (keepOnAlt != null && keepOnAlt.signum() > 0) {
            result = result.subtract(keepOnAlt);
        }
        if (wholeCoins) {
            result = result.setScale(0, RoundingMode.DOWN);
        }
        return result.signum() > 0 ? result : BigDecimal.ZERO;
    }

    /** Formats without exponent notation and without a trailing {@code .0}. */
    public static String format(BigDecimal value) {
        BigDecimal stripped = value.stripTrailingZeros();
        if (stripped.scale() < 0) {
            stripped = stripped.setScale(0);
        }
        return stripped.toPlainString();
    }
}
