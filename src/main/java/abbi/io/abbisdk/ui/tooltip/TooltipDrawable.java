package abbi.io.abbisdk.ui.tooltip;

import abbi.io.abbisdk.PointUtils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Tool tip shape implementation, based on a path with an optional arrow.
 * It also handles drop shadow rendering ({@link #draw(Canvas)}) and supplies the outline.
 *
 */
public class TooltipDrawable extends Drawable {
	// members
	public final float cornerRadius;
	/**
	 * arrowSize is inset / arrowFactor, truncated. For example, an inset of 14 gives an arrow size
	 * of 10.
	 */
	public final float arrowFactor;
	public final RectF contentRect;

	public final Point arrowPoint;
	public final Rect outlineRect;

	public final Path path;
	public final Paint shadowPaint;

	public int inset;
	public int arrowSize;
	public Tooltip.Placement placement;
	public Point anchor;

	public TooltipDrawable(Tooltip.TooltipBuilder builder) {
		arrowPoint = new Point();
		outlineRect = new Rect();

		inset = 0;
		arrowSize = 0;

		cornerRadius = builder.cornerRadius;
		arrowFactor = 1.4f;

		contentRect = new RectF();

		// compose shadow paint
		if (builder.shadow != null) {
			Paint p;
			p = new Paint();

			if (builder.shadow.getColorValue() != null) {
				p.setColor(builder.shadow.getColorValue());
			}

			p.setStyle(Paint.Style.FILL);

			p.setShadowLayer(builder.shadow.getBlurRadius(), builder.shadow.getOffsetX(),
					builder.shadow.getOffsetY(), builder.shadow.getColorValue());

			shadowPaint = p;
		} else {
			shadowPaint = null;
		}

		// create path
		path = new Path();
	}

	@Override
	public void setAlpha(int alpha) {
		if (shadowPaint != null) {
			shadowPaint.setAlpha(alpha);
		}
	}

	@Override
	public int getAlpha() {
		if (shadowPaint != null) {
			return shadowPaint.getAlpha();
		} else {
			// Without a shadow paint, this value is below 255, so getOutline always hides the
			// outline.
			return 1;
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void draw(Canvas canvas) {
		// Only the shadow paint renders the path. Without a shadow, drawing does nothing.
		if (shadowPaint != null) {
			canvas.drawPath(path, shadowPaint);
		}
	}

	/**
	 * Utility, chenges value to fit in bounds
	 *
	 * @param left   left bound
	 * @param top    top bound
	 * @param right  right bound
	 * @param bottom bottom bound
	 * @param in     in point to modify
	 */
	public static void clampToBounds(int left, int top, int right, int bottom, Point in) {
		// The point is mutated in place. When left > right, x ends at right because that check
		// runs last.
		if (in.y < top) {
			in.y = top;
		} else if (in.y > bottom) {
			in.y = bottom;
		}

		if (in.x < left) {
			in.x = left;
		}

		if (in.x > right) {
			in.x = right;
		}
	}

	/**
	 * Calculate arrow placement, and fit in bounds
	 *
	 * @param left        current shape left
	 * @param top         current shape top
	 * @param right       current shape right
	 * @param bottom      current shape bottom
	 * @param bottomClamp bottom barrier y
	 * @param rightClamp  right barrier x
	 * @param topClamp    top barrier y
	 * @param leftClamp   left barrier x
	 * @param out         out point, changed (if inside bounds)
	 * @param inPoint     ideal location
	 * @param placement   {@link abbi.io.abbisdk.ui.tooltip.Tooltip.Placement} of tooltip relative to point
	 * @param arrowSize   arrow height/width (if tooltip is positioned to the left or right, it's actually height
	 *                    of arrow, if it's on top or bottom, it's width)
	 * @return true if the arrow can be drawn, false if the point is outside bounds
	 */
	public static boolean placeArrow(int left, int top, int right, int bottom,
									  float bottomClamp, float rightClamp, float topClamp,
									  float leftClamp, Point out, Point inPoint, Tooltip.Placement placement, int arrowSize) {
		// The output starts as a copy of the ideal point. Only the axis along the arrow's edge is
		// adjusted, and the result is relative to left/top, as buildArrowPath adds left/top back.
		// For example, with top 10, bottomClamp 190, arrowSize 10 and y 175, the check gives 175 +
		// 10 + 10 = 195 > 190, so y becomes 190 - 10 - 10 = 170.
		out.set(inPoint.x, inPoint.y);

		if (placement == Tooltip.Placement.RIGHT || placement == Tooltip.Placement.LEFT) {
			// we can't modify X, only Y is important
			if (out.y < top || out.y > bottom) {
				// outside bounds, can't draw arrow
				return false;
				// in left/right placement, arrow is vertical
			} else if (out.y + top + arrowSize > bottomClamp) {
				// too close to the bottom, move arrow up
				out.y = (int) (bottomClamp - arrowSize - top);
			} else if (out.y + top - arrowSize < topClamp) {
				// check also top
				out.y = (int) (topClamp + arrowSize - top);
			} else {
				// no change needed
				return true;
			}
		} else {
			// we can't modify Y, only X is important
			if (out.x < left || out.x > right) {
				// we can't put arrow there
				return false;
				// top/bottom, arrow is horizontal
			} else if (out.x < left || out.x > right) {
				return false;
				// out point is inside horizontal bounds
			} else if (out.x + left + arrowSize > rightClamp) {
				// check if this point is too far right
				out.x = (int) (rightClamp - arrowSize - left);
			} else if (out.x + left - arrowSize < leftClamp) {
				// check also left
				out.x = (int) (leftClamp + arrowSize - left);
			} else {
				// no change needed
				return true;
			}
		}

		return true;
	}

	/**
	 * Current corner radius
	 *
	 * @return float corner radius
	 */
	public float getCornerRadius() {
		return cornerRadius;
	}

	/**
	 * Calculate arrow tip location, placement, etc
	 *
	 * @param placement   {@link abbi.io.abbisdk.ui.tooltip.Tooltip.Placement} of tooltip
	 * @param inset       current inset
	 * @param anchorPoint achor point
	 */
	public void updateArrow(Tooltip.Placement placement, int inset, Point anchorPoint) {
		// The path is rebuilt only when the placement, inset or anchor actually changes.
		if (placement != this.placement || inset != this.inset || !PointUtils.areEqual(this.anchor, anchorPoint)) {
			this.placement = placement;
			this.inset = inset;
			this.arrowSize = (int) (this.inset / arrowFactor);

			if (anchorPoint != null) {
				// The anchor is copied, so later changes to the caller's Point do not affect the
				// arrow.
				this.anchor = new Point(anchorPoint);
			} else {
				this.anchor = null;
			}

			// With empty bounds there is nothing to build yet, and onBoundsChange builds the path
			// once bounds arrive.
			if (getBounds().isEmpty() == false) {
				buildPath(getBounds());
				invalidateSelf();
			}
		}
	}

	@Override
	public void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		buildPath(bounds);
	}

	/**
	 * Build path. If anchor is set and placement is correct, arrow will be drawn
	 *
	 * @param bounds current shape bounds
	 */
	public final void buildPath(Rect bounds) {
		int left;
		int top;
		int right;
		int bottom;

		float bottomClamp;
		float rightClamp;
		float topClamp;
		float leftClamp;

		// The inset reserves space between the bounds and the body for the arrow, whose tip
		// reaches the raw bounds edge. The clamps keep the arrow clear of the rounded corners. For
		// example, bounds 0..200 with inset 14 and radius 8 give a body of 14..186 and clamps of
		// 22..178.
		left = bounds.left + inset;
		top = bounds.top + inset;

		right = bounds.right - inset;
		bottom = bounds.bottom - inset;

		bottomClamp = bottom - cornerRadius;
		rightClamp = right - cornerRadius;
		topClamp = top + cornerRadius;
		leftClamp = left + cornerRadius;

		if (anchor == null || placement == null) {
			// no arrow, plain rounded rectangle
			contentRect.set(left, top, right, bottom);

			// create rectangle path
			path.reset();
			path.addRoundRect(contentRect, cornerRadius, cornerRadius, Path.Direction.CW);
		} else {
			buildArrowPath(bounds, left, top, right, bottom, bottomClamp, rightClamp, topClamp, leftClamp, anchor);
		}
	}

	/**
	 * Put arrow on correct place, and check for out of bounds
	 *
	 * @param bounds       current shape bounds (without inset!)
	 * @param left         current shape left
	 * @param top          current shape top
	 * @param right        current shape right
	 * @param bottom       current shape bottom
	 * @param bottomClamp  bottom barrier y
	 * @param rightClamp   right barrier x
	 * @param topClamp     top barrier y
	 * @param leftClamp    left barrier x
	 * @param inPointClamp ideal point location
	 */
	public final void buildArrowPath(Rect bounds, int left, int top, int right, int bottom,
								float bottomClamp, float rightClamp, float topClamp, float leftClamp,
								Point inPointClamp) {
		boolean arrowPlaced;

		// place arrow
		arrowPlaced = placeArrow(left, top, right, bottom,
				bottomClamp, rightClamp, topClamp, leftClamp,
				arrowPoint, inPointClamp, placement, arrowSize);

		// need to clamp, we might be in corner
		clampToBounds(left, top, right, bottom, arrowPoint);

		// build path
		path.reset();
		// generate points for rounded rectangluar shape with arrow
		path.moveTo(left + cornerRadius, top);

		// top arrow
		if (arrowPlaced && placement == Tooltip.Placement.BOTTOM) {
			path.lineTo(left + arrowPoint.x - arrowSize, top);
			path.lineTo(left + arrowPoint.x, bounds.top);
			path.lineTo(left + arrowPoint.x + arrowSize, top);
		}

		path.lineTo(right - cornerRadius, top);
		path.quadTo(right, top, right, top + cornerRadius);

		// right arrow
		if (arrowPlaced && placement == Tooltip.Placement.LEFT) {
			path.lineTo(right, top + arrowPoint.y - arrowSize);
			path.lineTo(bounds.right, top + arrowPoint.y);
			path.lineTo(right, top + arrowPoint.y + arrowSize);
		}

		path.lineTo(right, bottom - cornerRadius);
		path.quadTo(right, bottom, right - cornerRadius, bottom);

		// bottom arrow
		if (arrowPlaced && placement == Tooltip.Placement.TOP) {
			path.lineTo(left + arrowPoint.x + arrowSize, bottom);
			path.lineTo(left + arrowPoint.x, bounds.bottom);
			path.lineTo(left + arrowPoint.x - arrowSize, bottom);
		}

		path.lineTo(left + cornerRadius, bottom);
		path.quadTo(left, bottom, left, bottom - cornerRadius);

		// left arrow
		if (arrowPlaced && placement == Tooltip.Placement.RIGHT) {
			path.lineTo(left, top + arrowPoint.y + arrowSize);
			path.lineTo(bounds.left, top + arrowPoint.y);
			path.lineTo(left, top + arrowPoint.y - arrowSize);
		}

		path.lineTo(left, top + cornerRadius);
		path.quadTo(left, top, left + cornerRadius, top);
	}

	@Override
	public void getOutline(Outline outline) {
		copyBounds(outlineRect);
		// The outline uses the inset body only, so the arrow casts no outline shadow.
		outlineRect.inset(inset, inset);
		outline.setRoundRect(outlineRect, this.getCornerRadius());

		if (getAlpha() < 255) {
			// hide the outline shadow while translucent
			outline.setAlpha(0);
		}
	}
}
