/*
 * A RelativeLayout that acts as a clickable call-to-action and reports clicks to a listener. The
 * listener can read the CTA string, CTA id and promotion id. Clicks reach the listener through
 * either the normal click listener or the accessibility click event, depending on the app
 * accessibility flag, API level and system accessibility state. setIsEnabled also dims the view.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.RelativeLayout;

public class PromotionLayout2 extends RelativeLayout implements PromotionCallbacks,  Enableable
{
	public PromotionCallbacks.Listener ctaListener;
	public long ctaId;

	/**
	 * Holds the CTA string returned by getCta and set by setCta.
	 */
	public String touchCtaListener;
	public boolean appAccessibilityEnabled;
	public String promotionId = "";

	public PromotionLayout2(Context context)
	{
		super(context);
		setupClickListener();
	}

	public final void setupClickListener()
	{
		this.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Skips the listener when isAccessibilityClickDelivered holds, leaving the report
				// to dispatchPopulateAccessibilityEvent.
				if(ctaListener != null && !isAccessibilityClickDelivered())
					ctaListener.onCtaClicked(PromotionLayout2.this);
			}
		});
	}

	// The click's accessibility event already reports the CTA click in this case.
	private boolean isAccessibilityClickDelivered()
	{
		// Requires the app flag, an API level above 24 and an enabled system accessibility
		// manager.
		AccessibilityManager manager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
		return appAccessibilityEnabled && Build.VERSION.SDK_INT > 24 && manager != null && manager.isEnabled();
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
	{
		// The superclass still populates the event, but its return value is replaced by this
		// method's.
		super.dispatchPopulateAccessibilityEvent(event);

		// A clicked event reports the CTA and returns true; other event types, a missing listener
		// or lower API levels return false.
		if (appAccessibilityEnabled && ctaListener != null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED
                && Build.VERSION.SDK_INT > 24)
		{
			ctaListener.onCtaClicked(PromotionLayout2.this);
			return true;
		}

		return false;
	}

	@Override
	public String getCta()
	{
		return touchCtaListener;
	}

	@Override
	public long getCtaId()
	{
		return ctaId;
	}

	public String getPromotionId()
	{
		return promotionId;
	}

	public void setAppAccessibilityEnabled(boolean accessibilityEnabled)
	{
		this.appAccessibilityEnabled = accessibilityEnabled;
	}

	public void setCta(String cta)
	{
		this.touchCtaListener = cta;
	}

	public void setCtaId(long ctaId)
	{
		this.ctaId = ctaId;
	}

	public void setCtaListener(Listener ctaListener)
	{
		this.ctaListener = ctaListener;
	}

	@Override
	public void setIsEnabled(boolean isEnabled)
	{
		this.setEnabled(isEnabled);
		// A disabled layout is drawn at 0.4 alpha, and an enabled one is fully opaque.
		this.setAlpha(isEnabled ? 1.0f : 0.4f);
	};

	public void setPromotionId(String promotionId)
	{
		this.promotionId = promotionId;
	}
}
