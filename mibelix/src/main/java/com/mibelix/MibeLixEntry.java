package com.mibelix;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

/** Picks the client build that matches your Minecraft version. */
public class MibeLixEntry implements ClientModInitializer {

	@Override
	public void onInitializeClient() {
		String version = FabricLoader.getInstance().getModContainer("minecraft")
				.map(c -> c.getMetadata().getVersion().getFriendlyString())
				.orElse("");
		// Version strings starting with "1." select MibeLixClient. Anything else, including an
		// empty string when no version is found, selects MibeLixClient26.
		boolean modern = version.startsWith("1.");
		String target = modern ? "com.mibelix.MibeLixClient" : "com.mibelix.MibeLixClient26";
		System.out.println("[MibeLix] Minecraft " + version + " -> "
				+ (modern ? "1.21.11" : "26.x") + " mode");

		try {
			Class<?> client = Class.forName(target, true, MibeLixEntry.class.getClassLoader());
			ClientModInitializer impl = (ClientModInitializer) client.getDeclaredConstructor().newInstance();
			impl.onInitializeClient();
		} catch (ReflectiveOperationException e) {
			// Failing to load or build the chosen class aborts startup instead of running without
			// a client.
			throw new RuntimeException("[MibeLix] Could not start for Minecraft " + version, e);
		}
	}
}
