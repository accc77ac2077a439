/*
 * Draws a horizontal menu bar: a tiled background, a row of fixed-width slots centred in the view,
 * each with an icon and a title, and an overlay plus blue text on the selected slot. updateLayout
 * works out how many slots fit and the centring offset, and when items overflow it turns the last
 * visible slot into a "meer" entry. initItems builds missing icon bitmaps through
 * IBoxMenuIconFactory, using a standard icon when an item has no existing icon file, then redraws.
 * When a listener is set, a touch-down selects the slot under the finger and reports its item, or
 * null for the "meer" slot.
 */
package nl.valvovo.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import nl.valvovo.core.IBoxApp;
import nl.valvovo.core.IBoxConfig;

public class IBoxMenuView extends View {

    private Paint paint;
    private TextPaint textPaint;
    private TextPaint selectedTextPaint;
    private Bitmap background;
    private Bitmap overlay;

    /**
     * Width of one slot; layout, drawing and hit-testing all step by this value.
     */
    private int overlayWidth;
    private int iconOffsetX;
    private int iconOffsetY;
    private float textSize;
    private IBoxMenuItemList items;
    private IBoxMenuIconFactory iconFactory;
    private IBoxConfig config;
    /**
     * Number of visible slots, the "meer" slot included.
     */
    private int maxItems;
    /**
     * Left x of the first slot, chosen so the row is centred.
     */
    private int offsetX;
    /**
     * Index of the slot showing the "meer" entry, or -1 when every item fits.
     */
    private int moreItem;
    private IBoxMenuItem more;
    /**
     * -1 means no slot is selected.
     */
    public int selectedItem;


    // callback

    public interface OnClickListener {

        /**
         * Receives null when the "meer" slot is tapped.
         */
        void onClicked(IBoxMenuItem item);
    }

    private OnClickListener listener;

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    // end callback


    public IBoxMenuView(Context context) {
        super(context);
        init();
    }

    public IBoxMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        config = IBoxApp.Instance().config();

        items = new IBoxMenuItemList();
        iconFactory = new IBoxMenuIconFactory(
                getResources(),
                config.menuIconBackground,
                config.menuIconBackgroundHighlighted);

        paint = new Paint();
        textPaint = new TextPaint();
        textPaint.setColor(Color.GRAY);
        selectedTextPaint = new TextPaint();
        selectedTextPaint.setColor(Color.parseColor("#007AFF"));

        background = BitmapFactory.decodeResource(
                getResources(), config.menuBackground);
        overlay = BitmapFactory.decodeResource(getResources(), config.menuOverlay);

        float scale = getContext().getResources().getDisplayMetrics().density;

        selectedItem = -1;
        overlayWidth = overlay.getWidth();

        // Centres the icon inside the slot; the integer division runs before Math.round, so (75 -
        // 48) / 2 gives 13, not 14.
        iconOffsetX = Math.round((overlay.getWidth() - iconFactory.getIconWidth()) / 2);
        // 5dp rounded to pixels, e.g. density 2.0 gives (int) 10.5 = 10.
        iconOffsetY = (int)(5f * scale + 0.5f);

        more = new IBoxMenuItem();
        more.title = "meer";

        // 9dp rounded to whole pixels, e.g. density 1.5 gives 14.
        textSize = (int)(9 * scale + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int chosenWidth;
        int chosenHeight;

        switch (widthMode) {
            case MeasureSpec.EXACTLY:
            // The tiled background fills any width offered, so AT_MOST takes the full size; only
            // UNSPECIFIED falls back to one tile.
            case MeasureSpec.AT_MOST:
                chosenWidth = widthSize;
                break;

            case MeasureSpec.UNSPECIFIED:
            default:
                chosenWidth = background.getWidth();
        }

        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                chosenHeight = heightSize;
                break;

            case MeasureSpec.AT_MOST:
                // The bar never grows taller than the background when only a maximum is given.
                chosenHeight = Math.min(background.getHeight(), heightSize);
                break;

            case MeasureSpec.UNSPECIFIED:
            default:
                chosenHeight = background.getHeight();
        }

        setMeasuredDimension(chosenWidth, chosenHeight);

        // getWidth() still holds the last laid-out width here, so onSizeChanged repeats this once
        // the new size is applied.
        updateLayout();
    }

    /**
     * A new width lays the slots out again.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateLayout();
    }

    protected void updateLayout() {
        int width, offset;

        width = getWidth();

        offset = 0;

        maxItems = 0;

        // Counts slots whose right edge stays strictly inside the width, e.g. width 320 and slot
        // 75: ends 75, 150, 225 and 300 fit, 375 does not, so four slots; maxItems never exceeds
        // the item count.
        for (int idx = 0; idx < items.size(); idx++) {
            if (offset + overlayWidth < width) {
                maxItems++;
            }
            offset += overlayWidth;
        }

        // not all items fit: the last visible slot becomes the "more" item
        if (items.size() > maxItems) {
            // With six items and four slots, slot 3 shows "meer"; if no slot fits, this gives -1.
            moreItem = maxItems - 1;
        }
        else {
            maxItems = items.size();
            moreItem = -1;
        }

        // Moves a selection past the "meer" slot onto it, e.g. selection 5 with moreItem 3 becomes
        // 3.
        if ((moreItem > 0) && (selectedItem > moreItem)) {
            selectedItem = moreItem;
        }

        // Centres the row, e.g. (320 - 4 * 75) / 2 = 10.
        offsetX = Math.round((width - (maxItems * overlayWidth)) / 2);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        int width, height;

        super.onDraw(canvas);

        // Retries layout when it ran before items were added or while the width was still zero.
        if (maxItems == 0) {
            updateLayout();
        }

        width = getWidth();
        height = getHeight();

        int w = background.getWidth();

        // Tiles from x = 0 in steps of the background's width; the last tile may run past the
        // right edge.
        for (int x = 0; x < width; x += w) {
            canvas.drawBitmap(background, x, 0, paint);
        }

        if (selectedItem >= 0) {
             // The overlay sits 3 pixels below the top, behind the selected slot's icon.
             canvas.drawBitmap(overlay, offsetX + (selectedItem * overlayWidth), 3, paint);
        }

        for (int idx = 0; idx < maxItems; idx++) {
            IBoxMenuItem item = items.getItem(idx);

            // The "meer" slot draws its own bitmaps instead of those of the item at that index.
            if (idx == moreItem) {
                if (idx == selectedItem) {
                    if (more.highlighted != null) {
                        canvas.drawBitmap(
                                more.highlighted,
                                offsetX + iconOffsetX + (overlayWidth * idx),
                                iconOffsetY,
                                paint
                        );
                    }
                }
                else {
                    if (more.normal != null) {
                        canvas.drawBitmap(
                                more.normal,
                                offsetX + iconOffsetX + (overlayWidth * idx),
                                iconOffsetY,
                                paint
                        );
                    }
                }
            }
            else {
                if (idx == selectedItem) {
                    if (item.highlighted != null) {
                        canvas.drawBitmap(
                                item.highlighted,
                                offsetX + iconOffsetX + (overlayWidth * idx),
                                iconOffsetY,
                                paint
                        );
                    }
                }
                else {
                    if (item.normal != null) {
                        canvas.drawBitmap(
                                item.normal,
                                offsetX + iconOffsetX + (overlayWidth * idx),
                                iconOffsetY,
                                paint
                        );
                    }
                }
            }

            String text = idx == moreItem ? more.title : item.title;
            TextPaint paint = selectedItem == idx ? selectedTextPaint : textPaint;
            paint.setTextSize(textSize);


            // Titles wrap and centre within the slot width.
            StaticLayout textLayout = new StaticLayout(text, paint, overlayWidth, Layout.Alignment.ALIGN_CENTER,
                    1.0f, 0.0f, false);

            canvas.save();

            // Puts the text's top 1.5 text sizes above the bottom, e.g. height 100 and text size
            // 14 give y = 79.
            canvas.translate(offsetX + (overlayWidth * idx), height - (float)(textSize * 1.5));

            textLayout.draw(canvas);

            canvas.restore();
        }
    }

    public void initItems() {
        // Runs first so selectedItem is already clamped onto the "meer" slot when the icons are
        // chosen below.
        updateLayout();

        for (int idx = 0; idx < items.size(); idx++) {
            IBoxMenuIconFactory factory = iconFactory;
            IBoxMenuItem item = items.getItem(idx);

            // Falls back to config.stdIcon when an item has no icon file or the file no longer
            // exists.
            if ((item.icon == null) || !item.icon.exists()) {
                // Only the variant the item needs now is built, highlighted for the selected index
                // and normal for the others; existing bitmaps are never rebuilt, so a changed icon
                // file needs both fields set to null first.
                if (idx == selectedItem) {
                    if (item.highlighted == null) {
                        item.highlighted = factory.getIcon(config.stdIcon, true);
                    }
                } else {
                    if (item.normal == null) {
                        item.normal = factory.getIcon(config.stdIcon, false);
                    }
                }
            } else {
                if (idx == selectedItem) {
                    if (item.highlighted == null) {
                        item.highlighted = factory.getIcon(item.icon, true);
                    }
                } else {
                    if (item.normal == null) {
                        item.normal = factory.getIcon(item.icon, false);
                    }
                }
            }
        }

        // Both "meer" variants are built once and then reused.
        if (more.highlighted == null) {
            more.highlighted = iconFactory.getIcon(config.menuIconMore, true);
        }

        if (more.normal == null) {
            more.normal = iconFactory.getIcon(config.menuIconMore, false);
        }

        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX(0);

            int tappedItem = -1;
            int width = getWidth();

            // A boundary x matches two slots and the later one wins, e.g. offsetX 10, slot 75, x
            // 85 gives slot 1; a slot whose right edge reaches the view width cannot be tapped.
            for (int idx = 0; idx < maxItems; idx++) {
                int x1 = offsetX + (overlayWidth * idx);
                int x2 = offsetX + (overlayWidth * (idx + 1));

                if ((x2 < width) && (x >= x1) && (x <= x2)) {
                    tappedItem = idx;
                }
            }

            // Without a listener the selection does not change.
            if (listener != null) {
                if (tappedItem >= 0) {
                    if (tappedItem == moreItem) {
                        selectedItem = tappedItem;
                        listener.onClicked(null);
                    }
                    else {
                        selectedItem = tappedItem;
                        listener.onClicked(items.getItem(selectedItem));
                    }
                }
            }

            // Runs on every touch-down, even one that misses all slots, so the newly selected item
            // gets its highlighted bitmap before the redraw.
            initItems();

            return true;
        }

        return false;
    }

    public boolean addMenuItem(IBoxMenuItem item) {
        // Adding neither lays the row out again nor builds icons; initItems does both.
        return items.add(item);
    }
}
