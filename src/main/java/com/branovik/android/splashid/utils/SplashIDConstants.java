/*
 * Holds values and shared mutable state used across the app; apart from getServerUrl reading a
 * system property, its members only return fixed values. The final members are fixed for the whole
 * run: the operation names, the request codes, the report kinds, the product keys and the icon
 * table. PRODUCTIDS, ICONMAP, descList, mDataList, CERT_OLD, IS_SYNCING and YEARLY_PLAN_PRICE are
 * public statics that other classes fill and read. ICONMAP and descList start null, while the two
 * maps start empty.
 */
package com.branovik.android.splashid.utils;

import java.util.HashMap;
import java.util.TreeSet;

import com.splashidandroid.R;

/**
 * Values shared across the app: web service operations, identity protection request codes,
 * the built-in record and type icons, and caches filled at run time.
 */
public class SplashIDConstants {

	/** Tells a WebServiceCallback which request it answers. */
	public enum Operation {
		/**
		 * Callbacks compare the value they receive; for example, both sync screens act only on
		 * SET_SYNC. Each kind of request therefore needs its own value here.
		 */
		SAVE_USER, LOGIN, UPDATE_UPGRADE_USER, MAIL_PWD_HINT, GET_PWD_HINT, CHANGE_PASSWORD,
		CHANGE_PASSWORD_OFFLINE, CHECK_USER, SET_SYNC, RESEND_ACTIVATION_LINK, SAVE_ANDROID_RECEIPT,
		CHANGE_ACTIVATED_EMAIL, CHANGE_NONACTIVATED_EMAIL, BACKUP_LIST, BACKUP_RECORD, BACKUP_LOCK,
		BACKUP_RESTORE, BACKUP_DOWNLOAD, DASHBOARD, RECEIVE_REC_DETAILS, RECEIVE_REC_DELETE,
		ENROL_REQ_CODE, ID_VERIFICATION_REQ_CODE, SUBMIT_ID_REQ_CODE, SCORE_TRACKER_DATA_REQ_CODE,
		SSN_TRACE_REQ_CODE, CYBER_AGENT_REQ_CODE, LOCK_ACCOUNT, TWO_FACTOR_AUTH, TWO_FACTOR_RESEND_CODE
	}

	/** The cloud service's base URL; the system property splashid.server points it elsewhere. */
	public static final String SERVER_URL = "https://www.vendor.example/personal/webclient/";

	/**
	 * The property is read on every call, so a value set after start-up applies to URLs built from
	 * then on. With the property unset, SERVER_URL is returned.
	 */
	public static String getServerUrl() {
		return System.getProperty("splashid.server", SERVER_URL);
	}

	/** MonitoringReportsFragment request codes (0 means none). */
	public static final int SCORE_TRCKER_REQ_CODE = 1;
	/**
	 * SplashIDShieldListFragment passes these codes to MonitoringReportsFragment in the two-pane
	 * layout: 1 for the score tracker row and 2 for the monitoring report row.
	 */
	public static final int GET_MONITORING_REPORTS_REQ_CODE = 2;

	/** Report kinds asked for through WebServiceManager.getScoreTrackerData. */
	public static final int SCORE_TRACKER = 1;
	/**
	 * These kinds reuse the numbers 1 and 2 from the request codes above but form a separate set,
	 * so one set should not be passed where the other is expected.
	 */
	public static final int GET_MONITORING_REPORT = 2;
	/**
	 * SSN trace and cyber agent have kinds here but no MonitoringReportsFragment code; the shield
	 * list opens their own fragments in both layouts.
	 */
	public static final int SSN_TRACE = 3;
	public static final int CYBER_AGENT = 4;

	/** Keys of PRODUCTIDS: the subscribed identity protection products. */
	public static final String TRANSUNION_REPORT = "TransUnionReport";
	/**
	 * These strings serve as map keys, so a lookup in PRODUCTIDS succeeds only when the key
	 * matches exactly.
	 */
	public static final String SSN_TRACE_REPORT = "SSNTraceReport";
	public static final String CYBER_AGENT_REPORT = "CyberAgentReport";

	/** A subscribed identity protection product and the alert id its reports are asked by. */
	public static class Product {
		/**
		 * The field is final and set only in the constructor, so a Product never changes its alert
		 * id.
		 */
		private final String alertId;

		public Product(String alertId) {
			this.alertId = alertId;
		}

		public String getAlertId() {
			return alertId;
		}
	}

	/**
	 * Starts empty, so a product that has not been added yet looks up as null.
	 */
	public static HashMap<String, Product> PRODUCTIDS = new HashMap<String, Product>();

	/**
	 * A constant false, so logging guarded by this flag stays off unless the value is changed
	 * here.
	 */
	public static final boolean IS_LOG_ENABLED = false;
	/** Flipped by the pinned-certificate check on each failed match. */
	public static boolean CERT_OLD = false;
	/**
	 * A process-wide flag that starts false in each new process.
	 */
	public static boolean IS_SYNCING = false;
	/** Upgrade button text, set with the store price once it is known. */
	public static String YEARLY_PLAN_PRICE = "Yearly";

	/** Shown after the version name; empty for a store build. */
	public static String getAppVersionTag() {
		return "";
	}

	/** No App Center app is registered for this build: App Center stays off. */
	public static String getAppCenterSecret() {
		return "";
	}

	/** Built-in record and type icons, indexed by icon id. */
	public static final int[] highiconMatrix = {
			R.drawable.icon_0, R.drawable.icon_1, R.drawable.icon_2, R.drawable.icon_3, R.drawable.icon_4, R.drawable.icon_5,
			R.drawable.icon_6, R.drawable.icon_7, R.drawable.icon_8, R.drawable.icon_9, R.drawable.icon_10, R.drawable.icon_11,
			R.drawable.icon_12, R.drawable.icon_13, R.drawable.icon_14, R.drawable.icon_15, R.drawable.icon_16, R.drawable.icon_17,
			R.drawable.icon_18, R.drawable.icon_19, R.drawable.icon_20, R.drawable.icon_21, R.drawable.icon_22, R.drawable.icon_23,
			R.drawable.icon_24, R.drawable.icon_25, R.drawable.icon_26, R.drawable.icon_27, R.drawable.icon_28, R.drawable.icon_29,
			R.drawable.icon_30, R.drawable.icon_31, R.drawable.icon_32, R.drawable.icon_33, R.drawable.icon_34, R.drawable.icon_35,
			R.drawable.icon_36, R.drawable.icon_37, R.drawable.icon_38, R.drawable.icon_39, R.drawable.icon_40, R.drawable.icon_41,
			R.drawable.icon_42, R.drawable.icon_43, R.drawable.icon_44, R.drawable.icon_45, R.drawable.icon_46, R.drawable.icon_47,
			R.drawable.icon_48, R.drawable.icon_49, R.drawable.icon_50, R.drawable.icon_51, R.drawable.icon_52, R.drawable.icon_53,
			R.drawable.icon_54, R.drawable.icon_55, R.drawable.icon_56, R.drawable.icon_57, R.drawable.icon_58, R.drawable.icon_59,
			R.drawable.icon_60, R.drawable.icon_61, R.drawable.icon_62, R.drawable.icon_63, R.drawable.icon_64, R.drawable.icon_65,
			R.drawable.icon_66, R.drawable.icon_67, R.drawable.icon_68, R.drawable.icon_69, R.drawable.icon_70, R.drawable.icon_71,
			R.drawable.icon_72, R.drawable.icon_73, R.drawable.icon_74, R.drawable.icon_75, R.drawable.icon_76, R.drawable.icon_77,
			R.drawable.icon_78, R.drawable.icon_79, R.drawable.icon_80, R.drawable.icon_81, R.drawable.icon_82, R.drawable.icon_83,
			R.drawable.icon_84, R.drawable.icon_85, R.drawable.icon_86, R.drawable.icon_87, R.drawable.icon_88, R.drawable.icon_89,
			R.drawable.icon_90, R.drawable.icon_91, R.drawable.icon_92, R.drawable.icon_93, R.drawable.icon_94, R.drawable.icon_95,
			R.drawable.icon_96, R.drawable.icon_97, R.drawable.icon_98, R.drawable.icon_99, R.drawable.icon_100, R.drawable.icon_101,
			R.drawable.icon_102, R.drawable.icon_103, R.drawable.icon_104, R.drawable.icon_105, R.drawable.icon_106, R.drawable.icon_107,
			R.drawable.icon_108, R.drawable.icon_109, R.drawable.icon_110, R.drawable.icon_111, R.drawable.icon_112, R.drawable.icon_113,
			R.drawable.icon_114, R.drawable.icon_115, R.drawable.icon_116, R.drawable.icon_117, R.drawable.icon_118, R.drawable.icon_119,
			R.drawable.icon_120, R.drawable.icon_121, R.drawable.icon_122, R.drawable.icon_123, R.drawable.icon_124, R.drawable.icon_125,
			R.drawable.icon_126, R.drawable.icon_127, R.drawable.icon_128, R.drawable.icon_129, R.drawable.icon_130, R.drawable.icon_131,
			R.drawable.icon_132, R.drawable.icon_133, R.drawable.icon_134, R.drawable.icon_135, R.drawable.icon_136, R.drawable.icon_137,
			R.drawable.icon_138, R.drawable.icon_139, R.drawable.icon_140, R.drawable.icon_141, R.drawable.icon_142, R.drawable.icon_143,
			R.drawable.icon_144, R.drawable.icon_145, R.drawable.icon_146, R.drawable.icon_147, R.drawable.icon_148, R.drawable.icon_149,
			R.drawable.icon_150, R.drawable.icon_151, R.drawable.icon_152, R.drawable.icon_153, R.drawable.icon_154, R.drawable.icon_155,
			R.drawable.icon_156, R.drawable.icon_157, R.drawable.icon_158, R.drawable.icon_159, R.drawable.icon_160, R.drawable.icon_161,
			R.drawable.icon_162, R.drawable.icon_163, R.drawable.icon_164, R.drawable.icon_165, R.drawable.icon_166, R.drawable.icon_167,
			R.drawable.icon_168, R.drawable.icon_169, R.drawable.icon_170, R.drawable.icon_171, R.drawable.icon_172, R.drawable.icon_173,
			R.drawable.icon_174, R.drawable.icon_175, R.drawable.icon_176, R.drawable.icon_177, R.drawable.icon_178, R.drawable.icon_179,
			R.drawable.icon_180, R.drawable.icon_181, R.drawable.icon_182, R.drawable.icon_183, R.drawable.icon_184, R.drawable.icon_185,
			R.drawable.icon_186, R.drawable.icon_187, R.drawable.icon_188, R.drawable.icon_189, R.drawable.icon_190, R.drawable.icon_191,
			R.drawable.icon_192, R.drawable.icon_193, R.drawable.icon_194, R.drawable.icon_195, R.drawable.icon_196, R.drawable.icon_197,
			R.drawable.icon_198, R.drawable.icon_199, R.drawable.icon_200, R.drawable.icon_201, R.drawable.icon_202, R.drawable.icon_203,
			R.drawable.icon_204, R.drawable.icon_205, R.drawable.icon_206, R.drawable.icon_207, R.drawable.icon_208, R.drawable.icon_209,
			R.drawable.icon_210, R.drawable.icon_211, R.drawable.icon_212, R.drawable.icon_213, R.drawable.icon_214, R.drawable.icon_215,
			R.drawable.icon_216, R.drawable.icon_217, R.drawable.icon_218, R.drawable.icon_219, R.drawable.icon_220, R.drawable.icon_221,
			R.drawable.icon_222, R.drawable.icon_223, R.drawable.icon_224, R.drawable.icon_225, R.drawable.icon_226, R.drawable.icon_227,
			R.drawable.icon_228, R.drawable.icon_229, R.drawable.icon_230, R.drawable.icon_231, R.drawable.icon_232, R.drawable.icon_233,
			R.drawable.icon_234, R.drawable.icon_235, R.drawable.icon_236, R.drawable.icon_237, R.drawable.icon_238, R.drawable.icon_239,
			R.drawable.icon_240, R.drawable.icon_241, R.drawable.icon_242, R.drawable.icon_243, R.drawable.icon_244, R.drawable.icon_245,
			R.drawable.icon_246, R.drawable.icon_247, R.drawable.icon_248, R.drawable.icon_249, R.drawable.icon_250, R.drawable.icon_251,
			R.drawable.icon_252, R.drawable.icon_253, R.drawable.icon_254, R.drawable.icon_255, R.drawable.icon_256, R.drawable.icon_257,
			R.drawable.icon_258, R.drawable.icon_259, R.drawable.icon_260, R.drawable.icon_261, R.drawable.icon_262, R.drawable.icon_263,
			R.drawable.icon_264, R.drawable.icon_265, R.drawable.icon_266, R.drawable.icon_267, R.drawable.icon_268, R.drawable.icon_269,
			R.drawable.icon_270, R.drawable.icon_271, R.drawable.icon_272, R.drawable.icon_273, R.drawable.icon_274, R.drawable.icon_275,
			R.drawable.icon_276, R.drawable.icon_277, R.drawable.icon_278, R.drawable.icon_279, R.drawable.icon_280, R.drawable.icon_281,
			R.drawable.icon_282, R.drawable.icon_283, R.drawable.icon_284, R.drawable.icon_285, R.drawable.icon_286, R.drawable.icon_287,
			R.drawable.icon_288, R.drawable.icon_289, R.drawable.icon_290, R.drawable.icon_291, R.drawable.icon_292, R.drawable.icon_293,
			R.drawable.icon_294, R.drawable.icon_295, R.drawable.icon_296, R.drawable.icon_297, R.drawable.icon_298, R.drawable.icon_299,
			R.drawable.icon_300, R.drawable.icon_301, R.drawable.icon_302, R.drawable.icon_303, R.drawable.icon_304, R.drawable.icon_305,
			R.drawable.icon_306, R.drawable.icon_307, R.drawable.icon_308, R.drawable.icon_309, R.drawable.icon_310, R.drawable.icon_311,
			R.drawable.icon_312, R.drawable.icon_313, R.drawable.icon_314, R.drawable.icon_315, R.drawable.icon_316, R.drawable.icon_317,
			R.drawable.icon_318, R.drawable.icon_319, R.drawable.icon_320, R.drawable.icon_321, R.drawable.icon_322, R.drawable.icon_323,
			R.drawable.icon_324, R.drawable.icon_325, R.drawable.icon_326, R.drawable.icon_327, R.drawable.icon_328, R.drawable.icon_329,
	};

	/** Icon name to icon id, read from the icons_map.csv asset. */
	public static HashMap<String, String> ICONMAP;

	/** Web login sites: sorted descriptions, and each description's data. */
	public static TreeSet<String> descList;
	/**
	 * Starts empty and is filled at run time, while descList starts null until it is assigned.
	 */
	public static HashMap<String, SpreadSheetData> mDataList = new HashMap<String, SpreadSheetData>();

	/**
	 * A non-static inner class, so an instance can be made only through an enclosing instance, as
	 * in new SplashIDConstants().new SpreadSheetData().
	 */
	public class SpreadSheetData {
		/**
		 * Public fields with no getters, read and written directly.
		 */
		public String description;
		public String url;
		public String iconUrl;
	}
}
