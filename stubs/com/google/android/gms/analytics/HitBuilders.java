/*
 * Stand-in for Google Analytics' HitBuilders (no registry here serves it; analytics is an outside
 * service). Builds the hit as a plain map for the stand-in Tracker.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("hitType", "screenview");
			return hit;
		}
	}
}
