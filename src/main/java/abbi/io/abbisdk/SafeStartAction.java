package abbi.io.abbisdk;

import android.app.Application;

import org.json.JSONObject;

/**
 * Parses a CTA value of the form "...safestart/<payload>", where the payload decodes to JSON, and
 * copies url, promotion_id and step_id into fields. Failures are logged, not thrown, and leave the
 * fields at their defaults.
 */
public class SafeStartAction {
	public String url;
	public String promotionId;
	public String ctaInternalPackage;
	public int stepId;

	public SafeStartAction(String ctaValue) {
		try {
			String[] splits = ctaValue.split("safestart/");
			if (splits.length > 1) {
				JSONObject data = ViewHelper.decodeBase64Json(splits[1]);

				if (data != null) {
					this.url = data.optString("url");
					this.promotionId = data.optString("promotion_id");
					// A missing step_id gives -1; if the payload never decodes, stepId stays 0.
					this.stepId = data.optInt("step_id", -1);
					this.ctaInternalPackage = "";

					Application app = ABBI.getApp();
					// The package stays empty unless the flag is true and an Application exists;
					// then it falls back to the app's own package name.
					if (data.optBoolean("ctaInternalPackageEnabled", false) && app != null) {
						this.ctaInternalPackage = data.optString("ctaInternalPackage", app.getPackageName());
					}
				}
			}
		} catch (Exception ex) {
			WalkMeLog.error("Error: %s", ex.getMessage());
		}
	}

	public String getCtaInternalPackage() {
		return ctaInternalPackage;
	}

	public String getPromotionId() {
		return promotionId;
	}

	public int getStepId() {
		return stepId;
	}

	public String getUrl() {
		return url;
	}
}
