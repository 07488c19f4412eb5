/*
 * Builds a horizontal row of custom-drawn choice buttons, skinned from theme bitmaps for the caps,
 * middle, divider and pressed states. Each constructor loads the bitmaps and works out how many
 * buttons fit in the given width. It then walks its inputs, giving each button a Left, Middle,
 * Right or Solo shape with a divider between neighbours, and may end with a skip button behind a
 * stretching spacer. setupFocus then chains D-pad focus across the buttons. Callers take the row
 * from getView, reveal the skip button with showSkip or showSkipAnimation, and drive feedback with
 * pressItem and clearPresses.
 */
package com.mibeza.sdk.android.videoad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ButtonBar
{
	/**
	 * Number of buttons the inputs ask for; in the nVisible constructor it is the nVisible
	 * argument.
	 */
	int						totalCount;
	/**
	 * How many buttons fit the width, from computeRowCapacity; hasOverflow and getOverflowCount
	 * compare it with totalCount.
	 */
	int						visibleCount;
	View					root;
	View					skipButton;
	/**
	 * When true, addDivider mirrors every divider vertically; only the constructor taking nVisible
	 * sets it.
	 */
	boolean					flipped;
	int						width;

	List<ButtonView>		buttons;
	ThemeResources			resources;
	Context					context;
	/**
	 * Skin slots filled by loadBitmaps: 0 left cap, 1 middle, 2 right cap, 3 pressed middle, 5
	 * divider, 6 pressed left cap, 7 pressed right cap.
	 */
	Bitmap[]				buttonBitmaps = new Bitmap[8];
	View.OnClickListener	clickListener;
	/**
	 * Static counter handing out view ids, shared by every bar in the process; setupFocus links
	 * neighbours through these ids.
	 */
	static int				nextId = 20;

	/**
	 * Frame shape: Left gets the left cap, Right the right cap, Solo both, Middle none.
	 */
	public enum ButtonPosition
	{
		Left, Middle, Right, Solo
	}

	/**
	 * Builds the row from a ChoiceGroup's selectable items, stopping at visibleCount. Example:
	 * with 5 selectable and room for 3, the buttons are Left, Middle, Right with dividers after
	 * the first two; when either count is 1 the single button is Solo.
	 */
	public ButtonBar(Context context, View.OnClickListener clickListener, ChoiceGroup cg, int nTotalWidth)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.width = nTotalWidth;

		skipButton = null;
		flipped = false;
		resources = cg.getThemeResources();
		buttons = new ArrayList<ButtonView>();
		loadBitmaps();

		totalCount = countSelectable(cg.getChoices());
		visibleCount = computeRowCapacity(buttonBitmaps, cg.hasSkip(), nTotalWidth);

		LinearLayout layout = new LinearLayout(this.context);
		addSpacer(layout, 10);

		// i counts only selectable items, so non-selectable ones neither take a slot nor shift the
		// positions.
		int i = 0;
		for(ChoiceItem m : cg.getChoices())
		{
			if(m.isSelectable())
			{
				i++;

				if(Math.min(totalCount, visibleCount) == 1)
				{
					addItem(layout, m, ButtonPosition.Solo);
				}
				else if(i == 1)
					addItem(layout, m, ButtonPosition.Left);
				else if(i < totalCount && i < visibleCount)
					addItem(layout, m, ButtonPosition.Middle);
				else
					addItem(layout, m, ButtonPosition.Right);

				// No divider after the last button drawn, whether it is the last item or the last
				// that fits.
				if(i < totalCount && i < visibleCount)
					addDivider(layout, 5);
			}

			// This check also runs for non-selectable items. With a capacity of zero, the first
			// selectable item is still added as Left before the loop stops, as long as no
			// non-selectable item precedes it.
			if(i >= visibleCount)
				break;
		}

		// The zero-width, weight-1 spacer absorbs the leftover width, pushing the skip button to
		// the right end; addSkip adds it hidden.
		if(cg.hasSkip())
		{
			// Add Spacer to the left of the skip
			View spacer = new View(this.context);
			spacer.setVisibility(View.INVISIBLE);
			spacer.setFocusable(false);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
			lp.weight = 1.f;
			layout.addView(spacer, lp);

			addSkip(layout, cg);

			addSpacer(layout, 10);
		}

		root = layout;
		root.setFocusableInTouchMode(false);
		root.setFocusable(false);
		setupFocus();
	}

	/**
	 * Shows only the last nVisible selectable items, mirrored vertically, with no skip button.
	 * Example: with 7 selectable items and nVisible 2, the first 5 are passed over and items 6 and
	 * 7 become Left and Right.
	 */
	public ButtonBar(Context context, View.OnClickListener clickListener, ChoiceGroup cg, int nVisible, int nTotalWidth)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.width = nTotalWidth;

		skipButton = null;
		flipped = true;
		resources = cg.getThemeResources();
		buttons = new ArrayList<ButtonView>();
		loadBitmaps();

		// nSkip is how many leading selectable items to pass over; if nVisible exceeds the
		// selectable count it is negative and none are skipped.
		int nSkip = countSelectable(cg.getChoices());
		nSkip -= nVisible;
		totalCount = nVisible;
		// Capacity is computed without room for a skip, since this layout never adds one.
		visibleCount = computeRowCapacity(buttonBitmaps, false, nTotalWidth);

		LinearLayout layout = new LinearLayout(this.context);
		addSpacer(layout, 10);

		int i = 0;
		for(ChoiceItem m : cg.getChoices())
		{
			if(m.isSelectable())
			{
				if(nSkip > 0)
				{
					nSkip--;
					continue;
				}

				i++;

				ButtonView buttonView = null;
				if(Math.min(totalCount, visibleCount) == 1)
				{
					buttonView = addItem(layout, m, ButtonPosition.Solo);
				}
				else if(i == 1)
					buttonView = addItem(layout, m, ButtonPosition.Left);
				else if(i < totalCount && i < visibleCount)
					buttonView = addItem(layout, m, ButtonPosition.Middle);
				else
					buttonView = addItem(layout, m, ButtonPosition.Right);

				if(buttonView != null)
				{
					// Mirrors the button's own frame; the dividers follow the bar-level flipped
					// flag set above.
					buttonView.setFlipped(true);
				}

				if(i < totalCount && i < visibleCount)
					addDivider(layout, 5);
			}

			if(i >= visibleCount)
				break;
		}

		root = layout;
		root.setFocusableInTouchMode(false);
		root.setFocusable(true);
		setupFocus();
	}

	/**
	 * Builds the row from caller-supplied labels and icon keys. Button tags are the label strings,
	 * so pressItem, which matches by ChoiceItem reference, never bounces these buttons.
	 */
	public ButtonBar(Context context, View.OnClickListener clickListener, List<ButtonEntry> labels,
			ThemeResources rs, boolean hasSkip, String sSkipLabel, int nTotalWidth)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.width = nTotalWidth;

		skipButton = null;
		flipped = false;
		resources = rs;
		buttons = new ArrayList<ButtonView>();
		loadBitmaps();

		totalCount = labels.size();
		visibleCount = computeRowCapacity(buttonBitmaps, hasSkip, nTotalWidth);

		LinearLayout layout = new LinearLayout(this.context);
		addSpacer(layout, 10);

		int i = 0;
		for(ButtonEntry label : labels)
		{
			i++;

			Bitmap bmp = resources.getImage(label.iconKey);

			if(Math.min(totalCount, visibleCount) == 1)
			{
				addLabeledItem(layout, label.label, bmp, ButtonPosition.Solo);
			}
			else if(i == 1)
				addLabeledItem(layout, label.label, bmp, ButtonPosition.Left);
			else if(i < totalCount)
				addLabeledItem(layout, label.label, bmp, ButtonPosition.Middle);
			else
				addLabeledItem(layout, label.label, bmp, ButtonPosition.Right);

			if(i < totalCount)
				addDivider(layout, 5);

			if(i >= visibleCount)
				break;
		}

		// The skip button here is visible at once; showSkip and showSkipAnimation still act on it.
		if(hasSkip)
		{
			// Add Spacer to the left of the skip
			View spacer = new View(this.context);
			spacer.setVisibility(View.INVISIBLE);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
			lp.weight = 1.f;
			layout.addView(spacer, lp);

			// A null skip label falls back to the default label for the Skip choice type.
			if(sSkipLabel == null)
				sSkipLabel = ChoiceItem.getDefaultLabel(ChoiceItem.ChoiceType.Skip);
			skipButton = addLabeledItem(layout, sSkipLabel, resources.getImage(ThemeResources.ImageKey.IconSkip), ButtonPosition.Solo);

			addSpacer(layout, 10);
		}

		root = layout;
		root.setFocusableInTouchMode(false);
		root.setFocusable(true);
		setupFocus();
	}

	/**
	 * Same as the label-list constructor, but each label and icon come from a ChoiceType.
	 */
	public ButtonBar(Context context, View.OnClickListener clickListener, ChoiceItem.ChoiceType[] btns, ThemeResources rs,
			boolean hasSkip, String sSkipLabel, int nTotalWidth)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.width = nTotalWidth;

		skipButton = null;
		flipped = false;
		resources = rs;
		buttons = new ArrayList<ButtonView>();
		loadBitmaps();

		totalCount = btns.length;
		visibleCount = computeRowCapacity(buttonBitmaps, hasSkip, nTotalWidth);

		LinearLayout layout = new LinearLayout(this.context);
		addSpacer(layout, 10);

		int i = 0;
		for(ChoiceItem.ChoiceType m : btns)
		{
			i++;

			String sLabel = m.getLabel();
			Bitmap bmp = resources.getImage(m.getIconKey());

			if(Math.min(totalCount, visibleCount) == 1)
			{
				addLabeledItem(layout, sLabel, bmp, ButtonPosition.Solo);
			}
			else if(i == 1)
				addLabeledItem(layout, sLabel, bmp, ButtonPosition.Left);
			else if(i < totalCount)
				addLabeledItem(layout, sLabel, bmp, ButtonPosition.Middle);
			else
				addLabeledItem(layout, sLabel, bmp, ButtonPosition.Right);

			if(i < totalCount)
				addDivider(layout, 5);

			if(i >= visibleCount)
				break;
		}

		if(hasSkip)
		{
			// Add Spacer to the left of the skip
			View spacer = new View(this.context);
			spacer.setVisibility(View.INVISIBLE);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
			lp.weight = 1.f;
			layout.addView(spacer, lp);

			if(sSkipLabel == null)
				sSkipLabel = ChoiceItem.getDefaultLabel(ChoiceItem.ChoiceType.Skip);
			skipButton = addLabeledItem(layout, sSkipLabel, resources.getImage(ThemeResources.ImageKey.IconSkip), ButtonPosition.Solo);

			addSpacer(layout, 10);
		}

		root = layout;
		root.setFocusableInTouchMode(false);
		root.setFocusable(false);
		setupFocus();
	}

	/**
	 * Makes the skip button focusable and points the last entry of buttons rightward at its id;
	 * showSkip and showSkipAnimation call this again once the skip is shown.
	 */
	private void linkSkipFocus()
	{
		if(skipButton != null)
		{
			skipButton.setFocusable(true);
			if(buttons.size() > 0)
				buttons.get(buttons.size() - 1).setNextFocusRightId(skipButton.getId());
		}
	}

	/**
	 * Links each button to its neighbours by id for left/right D-pad moves. It then gives initial
	 * focus to the first button, or to the skip button when the list is empty. addItem and
	 * addLabeledItem leave buttons unfocusable; they become focusable here.
	 */
	private void setupFocus()
	{
		root.setFocusable(true);

		for(int i = 0; i < buttons.size(); i++)
		{
			ButtonView buttonView = buttons.get(i);
			buttonView.setFocusable(true);
			if(i > 0)
				buttonView.setNextFocusLeftId(buttons.get(i - 1).getId());
			if(i < buttons.size() - 1)
				buttonView.setNextFocusRightId(buttons.get(i + 1).getId());
		}

		linkSkipFocus();

		if(buttons.size() > 0)
			buttons.get(0).requestFocus();
		else if(skipButton != null)
			skipButton.requestFocus();
	}

	public boolean hasOverflow()
	{
		return (totalCount > visibleCount);
	}

	/**
	 * Negative when more buttons would fit than exist, so check hasOverflow first.
	 */
	public int getOverflowCount()
	{
		return totalCount - visibleCount;
	}

	/**
	 * Width needed for all totalCount buttons: both caps plus one left-cap, middle and divider
	 * width per button. Example: caps 10 each, middle 100, divider 2, 4 buttons gives 20 + 112 * 4
	 * = 468.
	 */
	public int getTotalWidth()
	{
		int w0 = buttonBitmaps[0].getWidth() + buttonBitmaps[2].getWidth();
		int w1 = buttonBitmaps[0].getWidth() + buttonBitmaps[1].getWidth() + buttonBitmaps[5].getWidth();
		return w0 + w1 * totalCount;
	}

	public View getView()
	{
		return root;
	}

	/**
	 * Posts to the skip button so the slide runs on the UI thread; SlideInRunnable hides the view
	 * at once and shows it when the animation starts.
	 */
	public void showSkipAnimation()
	{
		if(skipButton != null)
		{
			skipButton.post(new SlideInRunnable(skipButton));
			linkSkipFocus();
		}
	}

	public void showSkip()
	{
		if(skipButton != null)
		{
			skipButton.setVisibility(View.VISIBLE);
			linkSkipFocus();
		}
	}

	/**
	 * The local drawable reports the bitmap's own size and, when the bar is flipped, maps each y
	 * to height minus y so the divider is mirrored in place.
	 */
	private void addDivider(LinearLayout this_row, int nIndex)
	{
		ImageView divider = new ImageView(context);
		{

			class CustomDrawable extends BitmapDrawable
			{
				Bitmap bmp;

				public CustomDrawable(Bitmap b)
				{
					super(b);
					bmp = b;
				}

				public int getIntrinsicWidth()
				{
					return bmp.getWidth();
				}

				public int getIntrinsicHeight()
				{
					return bmp.getHeight();
				}

				public void draw(Canvas c)
				{
					if(flipped == false)
					{
						super.draw(c);
					}
					else
					{
						Matrix flip = new Matrix();
						flip.postScale(1, -1);
						flip.postTranslate(0, bmp.getHeight());
						c.drawBitmap(bmp, flip, null);
					}
				};
			}
			divider.setImageDrawable(new CustomDrawable(buttonBitmaps[nIndex]));
		}
		Gallery.LayoutParams params = new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,
				Gallery.LayoutParams.WRAP_CONTENT);
		divider.setLayoutParams(params);
		this_row.addView(divider);
	}

	/**
	 * Uses the item's own icon, falling back to its type's icon; the ChoiceItem becomes the tag
	 * that pressItem matches by reference.
	 */
	private ButtonView addItem(LinearLayout this_row, ChoiceItem cm, ButtonPosition bp)
	{
		Bitmap bmp = resources.getImage(cm.getIconKey());
		if(bmp == null)
			bmp = resources.getImage(cm.getType().getIconKey());
		ButtonView button = new ButtonView(context, bmp, cm.getLabel(), bp);
		button.setId(nextId++);
		button.setTag(cm);
		button.setVisibility(View.VISIBLE);
		button.setFocusable(false);
		button.setFocusableInTouchMode(false);
		button.setOnClickListener(clickListener);
		this_row.addView(button);
		buttons.add(button);
		return button;
	}

	/**
	 * Like addItem, but the button is tagged with its label string.
	 */
	private ButtonView addLabeledItem(LinearLayout this_row, String sMsg, Bitmap bmp, ButtonPosition bp)
	{
		ButtonView button = new ButtonView(context, bmp, sMsg, bp);
		button.setId(nextId++);
		button.setTag(sMsg);
		button.setVisibility(View.VISIBLE);
		button.setFocusable(false);
		button.setFocusableInTouchMode(false);
		button.setOnClickListener(clickListener);
		buttons.add(button);
		this_row.addView(button);
		return button;
	}

	private void addSpacer(LinearLayout this_row, int nWidth)
	{
		View spacer = new View(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(nWidth, 0);
		this_row.addView(spacer, params);
	}

	/**
	 * Searches getAllChoices for the Skip item and adds it hidden; showSkip or showSkipAnimation
	 * reveals it later.
	 */
	private void addSkip(LinearLayout this_row, ChoiceGroup cg)
	{
		if(cg.hasSkip())
		{
			for(ChoiceItem cm : cg.getAllChoices())
			{
				if(cm.getType() == ChoiceItem.ChoiceType.Skip)
				{
					skipButton = addItem(this_row, cm, ButtonPosition.Solo);
					skipButton.setVisibility(View.INVISIBLE);
					break;
				}
			}
		}
	}

	/**
	 * Capacity is the width left after both caps and 20 more pixels, less room for a skip (caps, a
	 * 5-pixel gap and one middle) when wanted, divided by the per-button width of left cap, middle
	 * and divider. Example: caps 10, middle 100, divider 2, width 480 gives 440 / 112 = 3; with a
	 * skip, (440 - 25 - 100) / 112 = 2.
	 */
	private static int computeRowCapacity(Bitmap[] btnBmp, boolean hasSkipMemberOfChoiceGroup, int maxButtonbarWidth)
	{
		int nWidth = btnBmp[0].getWidth() + btnBmp[2].getWidth();
		int nAvailable = maxButtonbarWidth - nWidth;
		nAvailable -= 20;
		if(hasSkipMemberOfChoiceGroup)
		{
			// Reserve room for the skip button and the gap before it.
			nAvailable = nAvailable - (nWidth + 5) - btnBmp[1].getWidth();
		}
		return nAvailable / (btnBmp[0].getWidth() + btnBmp[1].getWidth() + btnBmp[5].getWidth());
	}

	private static int countSelectable(List<ChoiceItem> lm)
	{
		int nCount = 0;
		for(ChoiceItem cm : lm)
		{
			if(cm.isSelectable())
			{
				nCount++;
			}
		}

		return nCount;
	}

	/**
	 * Starts the bounce on each touchable ButtonView whose tag is this exact ChoiceItem object.
	 */
	public void pressItem(ChoiceItem m)
	{
		ArrayList<View> views = root.getTouchables();
		for(View v : views)
		{
			if(v instanceof ButtonView)
			{
				if(v.getTag() == m)
				{
					((ButtonView) v).startBounce();
				}
			}
		}
	}

	/**
	 * Clears the pressed look on every touchable button, including one set by focus or the D-pad.
	 */
	public void clearPresses()
	{
		ArrayList<View> views = root.getTouchables();
		for(View v : views)
		{
			if(v instanceof ButtonView)
				((ButtonView) v).setHighlighted(false);
		}
	}

	/**
	 * Must run before computeRowCapacity and before any ButtonView is built, since both read these
	 * slots.
	 */
	private void loadBitmaps()
	{
		buttonBitmaps[0] = resources.getImage(ThemeResources.ImageKey.ButtonBarLeft);
		buttonBitmaps[1] = resources.getImage(ThemeResources.ImageKey.ButtonBarMiddle);
		buttonBitmaps[2] = resources.getImage(ThemeResources.ImageKey.ButtonBarRight);
		buttonBitmaps[3] = resources.getImage(ThemeResources.ImageKey.ButtonBarMiddlePress);
		buttonBitmaps[5] = resources.getImage(ThemeResources.ImageKey.ButtonBarDivider);
		buttonBitmaps[6] = resources.getImage(ThemeResources.ImageKey.ButtonBarLeftPress);
		buttonBitmaps[7] = resources.getImage(ThemeResources.ImageKey.ButtonBarRightPress);
	}

	/**
	 * View that paints its own cap/middle frame, an optional icon above the label, and a bounce;
	 * pressed state swaps in the pressed bitmaps.
	 */
	private class ButtonView extends View
	{
		/**
		 * Selects the pressed bitmaps in drawFrame; set by touch, focus, D-pad center and
		 * setHighlighted.
		 */
		boolean			pressed;
		boolean	       	flipped;
		Bitmap			icon;
		String			label;
		ButtonPosition	position;
		TextPaint		paint;
		long			lastTick;
		/**
		 * Counts down from 3 to 0 during a bounce; its fractional part is the phase of the current
		 * hop.
		 */
		float			bounce;
		Timer			timer;

		public ButtonView(Context ctx, Bitmap icon, String sLabel, ButtonPosition bp)
		{
			super(ctx);

			position = bp;
			this.icon = icon;
			label = sLabel;
			bounce = 0;
			pressed = false;
			flipped = false;

			paint = new TextPaint();
			paint.setTextSize(UiUtils.getButtonTextSize());
			paint.setColor(resources.getColor(ThemeResources.ColorKey.ButtonText));
			Typeface font = Typeface.create("helvetica", Typeface.BOLD);
			paint.setTypeface(font);
			paint.setShadowLayer(5, 0, 0, resources.getColor(ThemeResources.ColorKey.ButtonTextShadow));
			paint.setAntiAlias(true);

			// Truncates with an ellipsis to the middle bitmap's width less 5 pixels.
			label = (String) TextUtils.ellipsize(label, paint, buttonBitmaps[1].getWidth() - 5, TextUtils.TruncateAt.END);

			setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Any action other than up or cancel shows the pressed art; returning false
					// lets normal click handling still run.
					if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
						pressed = false;
					else
						pressed = true;
					v.invalidate();
					return false;
				}
			});

			setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				public void onFocusChange(View v, boolean hasFocus)
				{
					// Focus reuses the pressed art as its highlight, so losing focus also clears
					// it.
					pressed = hasFocus;
					v.invalidate();
				}
			});

			setOnKeyListener(new View.OnKeyListener()
			{
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// Returning false leaves the key to normal handling; pressed is cleared again
					// by focus loss, touch up or clearPresses.
					if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
					{
						pressed = true;
						v.invalidate();
					}
					return false;
				}
			});
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			int w = getContentWidth();
			int h = getContentHeight();

			drawFrame(canvas);

			// percent runs from 1 down to 0 within each unit of bounce, so sin(percent * pi) rises
			// and falls once per unit, giving three hops. Example: density 2 gives delta -30; at
			// bounce 2.5 the offset is -30, lifting the content 30 pixels.
			float percent = bounce - (int) bounce;
			float delta = -15f * UiUtils.getDensity();
			delta = Math.round(delta);
			float offset = (float) (Math.sin(percent * Math.PI) * delta);

			// Without an icon the label is centred with a 10-pixel downward shim and bounces; with
			// an icon only the icon bounces and the label stays on a baseline near the bottom.
			if(icon == null)
			{
				Rect textRect = new Rect();
				paint.getTextBounds(label, 0, label.length(), textRect);
				float textX = (w - textRect.width()) / 2;
				int nVerticalShim = 10;
				float textY = (h - textRect.height()) / 2 + nVerticalShim;

				canvas.drawText(label, textX, textY + offset, paint);
			}
			else
			{
				// When flipped the label baseline sits at h - textH, otherwise 5 pixels lower; the
				// icon is centred in the space above the text, less 5 pixels when flipped.
				int flipShim = flipped ? 0 : -5;
				int flipShimY = flipped ? 5 : 0;
				Rect textRect = new Rect();
				paint.getTextBounds(label, 0, label.length(), textRect);
				int textH = (int) Math.round(paint.getTextSize() + paint.baselineShift);

				float iconX = (w - icon.getWidth()) / 2.0f;
				float iconY = (h - textH - flipShimY - icon.getHeight()) / 2;
				canvas.drawBitmap(icon, iconX, iconY + offset, null);

				float textX = (w - textRect.width()) / 2;
				float textY = (h - textH - flipShim);
				canvas.drawText(label, textX, textY, paint);
			}
		}

		/**
		 * Ignores the parent's measure specs: width comes from the position, height from the
		 * middle bitmap.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			Bitmap bmp = buttonBitmaps[1];
			setMeasuredDimension(getContentWidth(), bmp.getHeight());
		}

		public void setFlipped(boolean b)
		{
			flipped = b;
		}

		public void setHighlighted(boolean p)
		{
			if (pressed != p)
			{
				pressed = p;
				invalidate();
			}
		}

		/**
		 * Middle buttons have no cap: their first cap-width of pixels is the left strip of the
		 * middle bitmap. Left and Right add their cap on the outer side; Solo has both.
		 */
		private void drawFrame(Canvas canvas)
		{
			Bitmap bmpMiddle = pressed ? buttonBitmaps[3] : buttonBitmaps[1];
			Bitmap bmpLeft = pressed ? buttonBitmaps[6] : buttonBitmaps[0];
			Bitmap bmpRight = pressed ? buttonBitmaps[7] : buttonBitmaps[2];

			if(position == ButtonPosition.Middle)
			{
				drawClipped(canvas, bmpMiddle, new Rect(0, 0, bmpLeft.getWidth(), bmpMiddle.getHeight()));
				drawAt(canvas, bmpMiddle, bmpLeft.getWidth(), 0);
			}
			else if(position == ButtonPosition.Left)
			{
				drawAt(canvas, bmpLeft, 0, 0);
				drawAt(canvas, bmpMiddle, bmpLeft.getWidth(), 0);
			}
			else if(position == ButtonPosition.Right)
			{
				drawAt(canvas, bmpMiddle, 0, 0);
				drawAt(canvas, bmpRight, bmpMiddle.getWidth(), 0);
			}
			else if(position == ButtonPosition.Solo)
			{
				drawAt(canvas, bmpLeft, 0, 0);
				drawAt(canvas, bmpMiddle, bmpLeft.getWidth(), 0);
				drawAt(canvas, bmpRight, bmpLeft.getWidth() + bmpMiddle.getWidth(), 0);
			}
		}

		/**
		 * Flipped: each y becomes height minus y (translate by -h, then negate), mirroring the
		 * bitmap within its own height before moving it to (x, y).
		 */
		private void drawAt(Canvas c, Bitmap bmp, int x, int y)
		{
			if(flipped == false)
			{
				c.drawBitmap(bmp, x, y, null);
			}
			else
			{
				// Mirrors the bitmap vertically, then offsets it by x and y.
				Matrix flip = new Matrix();
				flip.postTranslate(0, -bmp.getHeight());
				flip.postScale(1, -1);
				flip.postTranslate(x, y);
				c.drawBitmap(bmp, flip, null);
			}
		}

		/**
		 * Unflipped, this copies the boundary part of the bitmap to the same rectangle. Flipped,
		 * it clips to the boundary and draws the whole mirrored bitmap at its top-left, drawing
		 * nothing if the clip is empty; save and restore undo the clip.
		 */
		private void drawClipped(Canvas c, Bitmap bmp, Rect boundary)
		{
			if(flipped == false)
			{
				c.drawBitmap(bmp, boundary, boundary, null);
			}
			else
			{
				c.save(Canvas.CLIP_SAVE_FLAG);
				if(c.clipRect(boundary))
				{
					Matrix flip = new Matrix();
					flip.postTranslate(0, -bmp.getHeight());
					flip.postScale(1, -1);
					flip.postTranslate(boundary.left, boundary.top);
					c.drawBitmap(bmp, flip, null);
				}
				c.restore();
			}
		}

		/**
		 * Every position counts the middle width plus one cap width, Solo two, and both caps are
		 * measured with bitmap 0's width.
		 */
		private int getContentWidth()
		{
			Bitmap bmpMiddle = buttonBitmaps[1];
			Bitmap bmpLeft = buttonBitmaps[0];
			Bitmap bmpRight = buttonBitmaps[0];

			if(position == ButtonPosition.Left)
			{
				return bmpLeft.getWidth() + bmpMiddle.getWidth();
			}

			if(position == ButtonPosition.Right)
			{
				return bmpRight.getWidth() + bmpMiddle.getWidth();
			}

			if(position == ButtonPosition.Middle)
			{
				return bmpLeft.getWidth() + bmpMiddle.getWidth();
			}

			if(position == ButtonPosition.Solo)
			{
				return bmpLeft.getWidth() + bmpRight.getWidth() + bmpMiddle.getWidth();
			}

			return 0;
		}

		private int getContentHeight()
		{
			Bitmap bmpMiddle = buttonBitmaps[1];
			return bmpMiddle.getHeight();
		}

		/**
		 * Restarts at 3 and, every 10 ms on a timer thread, decays by 1.5 per elapsed second, so a
		 * bounce lasts about 2 seconds. postInvalidate is used because the task is off the UI
		 * thread; each call creates a new Timer.
		 */
		public void startBounce()
		{
			lastTick = GregorianCalendar.getInstance().getTimeInMillis();
			bounce = 3;

			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					long thisTick = GregorianCalendar.getInstance().getTimeInMillis();
					long deltaTick = thisTick - lastTick;
					lastTick = thisTick;

					// Decay uses real elapsed time, so late ticks catch up rather than slow the
					// animation; Math.max pins it at 0 so the equality check below ends the task.
					bounce = Math.max(0, bounce - deltaTick / 1000f * 1.5f);

					try
					{
						ButtonView.this.postInvalidate();
					}
					catch(Exception e)
					{
						UiUtils.logException(e);
					}

					if(bounce == 0)
						cancel();
				}
			}, 10, 10);
		}
	}

	/**
	 * One-shot slide-in: hides the view when built, then on its first run slides it up over one
	 * second, decelerating, from one view-height below its place to its place.
	 */
	private class SlideInRunnable implements Runnable
	{
		View	view;
		boolean	started	= false;

		SlideInRunnable(View view)
		{
			this.view = view;
			view.setVisibility(View.INVISIBLE);
		}

		@Override
		public void run()
		{
			// The started flag makes every later run do nothing.
			if(started == false)
			{
				started = true;
				TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

				animation.setInterpolator(new DecelerateInterpolator());
				animation.setDuration(1000L);
				view.setVisibility(View.VISIBLE);
				view.startAnimation(animation);
				// Asks the parent to lay out again now that the view is visible.
				view.getParent().requestLayout();
			}
		}
	}
}
