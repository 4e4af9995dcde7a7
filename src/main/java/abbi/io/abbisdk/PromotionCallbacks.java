/*
 * A call to action exposes its target string and numeric id, and Listener receives clicks,
 * submissions and value or field changes.
 */
package abbi.io.abbisdk;

public interface PromotionCallbacks {
	String getCta();
	long getCtaId();

	interface Listener {
		void onCtaClicked(PromotionCallbacks cta);
		void onSubmitted(long stepId, String stepCta, String promotionId);
		void onValueChanged(int step,Integer index,int length);
		void onFieldChanged(int step,Integer index,int length);
	}
}
