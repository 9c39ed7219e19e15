// Replacement of the android-wheel widget library (kankan.wheel), not served by any registry.
package kankan.wheel.widget.adapters;

import android.content.Context;

/** A text adapter over an array; each item shows its toString(). */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context);
        this.items = items;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (items == null || index < 0 || index >= items.length) return null;
        T item = items[index];
        // Null item: null here; android-wheel throws NullPointerException.
        return item instanceof CharSequence ? (CharSequence) item : (item == null ? null : item.toString());
    }

    @Override
    public int getItemsCount() { return items == null ? 0 : items.length; }
}
