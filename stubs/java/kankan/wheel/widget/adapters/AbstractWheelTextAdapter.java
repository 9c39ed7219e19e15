// Replacement of the android-wheel widget library (kankan.wheel), not served by any registry.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Items are texts (getItemText). Each item view is inflated from the item layout resource, its text
 * going to the text view with the item text resource id; with TEXT_VIEW_ITEM_RESOURCE a plain
 * TextView (styled with textColor / textSize) is made in code.
 */
public abstract class AbstractWheelTextAdapter extends AbstractWheelAdapter {
    /** The item is a TextView made in code. */
    public static final int TEXT_VIEW_ITEM_RESOURCE = -1;
    /** No resource: the item view itself is the text view. */
    public static final int NO_RESOURCE = 0;
    public static final int DEFAULT_TEXT_COLOR = 0xFF101010;
    public static final int DEFAULT_TEXT_SIZE = 24;

    protected int textColor = DEFAULT_TEXT_COLOR;
    protected int textSize = DEFAULT_TEXT_SIZE;
    protected Context context;
    protected LayoutInflater inflater;
    protected int itemResourceId;
    protected int itemTextResourceId;
    /**
     * This has no setter here, so it stays NO_RESOURCE and the empty item is null; android-wheel
     * has setEmptyItemResource.
     */
    protected int emptyItemResourceId;

    protected AbstractWheelTextAdapter(Context context) { this(context, TEXT_VIEW_ITEM_RESOURCE); }

    protected AbstractWheelTextAdapter(Context context, int itemResource) { this(context, itemResource, NO_RESOURCE); }

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
        this.inflater = LayoutInflater.from(context);
    }

    public void setTextColor(int textColor) { this.textColor = textColor; }
    public void setTextSize(int textSize) { this.textSize = textSize; }
    public void setItemResource(int itemResourceId) { this.itemResourceId = itemResourceId; }
    public void setItemTextResource(int itemTextResourceId) { this.itemTextResourceId = itemTextResourceId; }

    /** The text of the item at this index. */
    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) return null;
        if (convertView == null) convertView = getView(itemResourceId, parent);
        TextView textView = getTextView(convertView, itemTextResourceId);
        if (textView != null) {
            CharSequence text = getItemText(index);
            textView.setText(text == null ? "" : text);
            if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE) configureTextView(textView);
        }
        return convertView;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        if (convertView == null) convertView = getView(emptyItemResourceId, parent);
        if (emptyItemResourceId == TEXT_VIEW_ITEM_RESOURCE && convertView instanceof TextView) {
            configureTextView((TextView) convertView);
        }
        return convertView;
    }

    /** Styles a TextView made in code. */
    protected void configureTextView(TextView view) {
        view.setTextColor(textColor);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(textSize);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setLines(1);
        view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    }

    private TextView getTextView(View view, int textResource) {
        if (view == null) return null;
        if (textResource == NO_RESOURCE) return view instanceof TextView ? (TextView) view : null;
        View found = view.findViewById(textResource);
        // A view that is not a TextView gives null here, where android-wheel throws
        // IllegalStateException.
        return found instanceof TextView ? (TextView) found : null;
    }

    private View getView(int resource, ViewGroup parent) {
        switch (resource) {
            case NO_RESOURCE: return null;
            case TEXT_VIEW_ITEM_RESOURCE: return new TextView(context);
            default: return inflater.inflate(resource, parent, false);
        }
    }
}
