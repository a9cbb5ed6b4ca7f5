// Stand-in for the com.fuzz PowerAdapter library: a PagerAdapter over a list, one VIEW per page.
package com.fuzz.android.poweradapter.pager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.lang.reflect.InvocationTargetException;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Each page is a new VIEW built with its (Context) constructor and filled by setViewData. The list
 * is kept by reference, so changes to the caller's list show after notifyDataSetChanged, which
 * keeps each page whose object still stands at its index and builds the others anew.
 */
public abstract class PowerPagerAdapter<LIST extends List<OBJ>, OBJ, VIEW extends View> extends PagerAdapter {

    private final Class<VIEW> viewClass;

    protected LIST mObjects;

    /** Each page's index and object when it was built. */
    private final Map<Object, Map.Entry<Integer, OBJ>> pages = new WeakHashMap<>();

    public PowerPagerAdapter(Class<VIEW> viewClass, LIST objects) {
        this.viewClass = viewClass;
        this.mObjects = objects;
    }

    public void setObjects(LIST objects) {
        this.mObjects = objects;
    }

    protected abstract void setViewData(VIEW view, int position);

    @Override
    public int getCount() {
        return mObjects == null ? 0 : mObjects.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        VIEW view;
        try {
            view = viewClass.getConstructor(Context.class).newInstance(container.getContext());
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(viewClass + " needs a public (Context) constructor", e);
        }
        setViewData(view, position);
        pages.put(view, new AbstractMap.SimpleEntry<>(position, mObjects.get(position)));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        pages.remove(object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        Map.Entry<Integer, OBJ> page = pages.get(object);
        boolean kept = page != null && page.getKey() < getCount() && mObjects.get(page.getKey()) == page.getValue();
        return kept ? POSITION_UNCHANGED : POSITION_NONE;
    }
}
