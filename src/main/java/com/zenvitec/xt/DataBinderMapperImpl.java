/*
 * Resolves Android data binding: it turns a view's tag string into a layout resource id, and it
 * turns a layout id plus its root view into the matching binding object. Two static tables, filled
 * once in the static block, drive this. One maps the layout id to a small index that the switch in
 * getDataBinder uses, and the other maps the tag string to the layout id for getLayoutId. Inside a
 * case, the view's tag selects between the default variant and a qualified one. The base adapters
 * mapper is returned as the sole dependency.
 */
package com.zenvitec.xt;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import res.LayoutRes;

import databinding.ActivityMainBinding;
import databinding.ActivityMainZhCnBinding;
import databinding.ItemFanBinding;
import databinding.ItemLightBinding;
import databinding.ItemOverclockBinding;
import databinding.ItemSettingBinding;
import databinding.ItemSettingInfoBinding;
import databinding.ItemSystemBinding;
import databinding.ItemSystemLandBinding;
import databinding.ItemSystemInfoBinding;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * These indices start at 1 because SparseIntArray.get returns 0 for a missing key, and
   * getDataBinder reads 0 as an unknown layout.
   */
  private static final int LAYOUT_ACTIVITYMAIN = 1;

  private static final int LAYOUT_ITEMFAN = 2;

  private static final int LAYOUT_ITEMLIGHT = 3;

  private static final int LAYOUT_ITEMOVERCLOCK = 4;

  private static final int LAYOUT_ITEMSETTING = 5;

  private static final int LAYOUT_ITEMSETTINGINFO = 6;

  private static final int LAYOUT_ITEMSYSTEM = 7;

  private static final int LAYOUT_ITEMSYSTEMINFO = 8;

  // Maps layout resource ids to the internal binding indices above
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(8);

  // Maps each view tag that getDataBinder accepts back to its layout resource id
  private static final HashMap<String, Integer> TAG_LAYOUT_ID_LOOKUP = new HashMap<String, Integer>(10);

  static {
    // For example, LayoutRes.q maps to 4, so getDataBinder takes the item_overclock case for that
    // id.
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutRes.d, LAYOUT_ACTIVITYMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutRes.n, LAYOUT_ITEMFAN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutRes.o, LAYOUT_ITEMLIGHT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutRes.q, LAYOUT_ITEMOVERCLOCK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutRes.r, LAYOUT_ITEMSETTING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutRes.s, LAYOUT_ITEMSETTINGINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutRes.t, LAYOUT_ITEMSYSTEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutRes.u, LAYOUT_ITEMSYSTEMINFO);
    // Ten tags cover eight layouts because activity_main and item_system each have a second,
    // qualified tag that maps to the same layout id.
    TAG_LAYOUT_ID_LOOKUP.put("layout/activity_main_0", LayoutRes.d);
    TAG_LAYOUT_ID_LOOKUP.put("layout-zh-rCN/activity_main_0", LayoutRes.d);
    TAG_LAYOUT_ID_LOOKUP.put("layout/item_fan_0", LayoutRes.n);
    TAG_LAYOUT_ID_LOOKUP.put("layout/item_light_0", LayoutRes.o);
    TAG_LAYOUT_ID_LOOKUP.put("layout/item_overclock_0", LayoutRes.q);
    TAG_LAYOUT_ID_LOOKUP.put("layout/item_setting_0", LayoutRes.r);
    TAG_LAYOUT_ID_LOOKUP.put("layout/item_setting_info_0", LayoutRes.s);
    TAG_LAYOUT_ID_LOOKUP.put("layout/item_system_0", LayoutRes.t);
    TAG_LAYOUT_ID_LOOKUP.put("layout-land/item_system_0", LayoutRes.t);
    TAG_LAYOUT_ID_LOOKUP.put("layout/item_system_info_0", LayoutRes.u);
  }

  /**
   * For example, both "layout/item_system_0" and "layout-land/item_system_0" return LayoutRes.t.
   */
  @Override
  public int getLayoutId(String tag) {
    // A null or unknown tag gives 0, the id of no layout.
    Integer layoutId = TAG_LAYOUT_ID_LOOKUP.get(tag);
    return layoutId == null ? 0 : layoutId;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only BR._all, id 0, has a name here; any other id gives null.
    return localId == 0 ? "_all" : null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // This is the only dependency, and it is returned in a new list on each call.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view,
      int layoutId) {
    // An id that is not in the table yields 0, so it skips the block and reaches the null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root view has no tag throws here, while an unknown layout id only
      // yields null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        // The two activity_main tags share one layout id, so the tag decides the class. The plain
        // tag gives ActivityMainBinding, and the zh-rCN tag gives ActivityMainZhCnBinding.
        case  LAYOUT_ACTIVITYMAIN: {
          if ("layout/activity_main_0".equals(tag)) {
            return new ActivityMainBinding(component, view);
          }
          if ("layout-zh-rCN/activity_main_0".equals(tag)) {
            return new ActivityMainZhCnBinding(component, view);
          }
          // A tag for a different variant, or a tag that is not a String, fails both equals checks
          // and ends here.
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMFAN: {
          if ("layout/item_fan_0".equals(tag)) {
            return new ItemFanBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_fan is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMLIGHT: {
          if ("layout/item_light_0".equals(tag)) {
            return new ItemLightBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_light is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMOVERCLOCK: {
          if ("layout/item_overclock_0".equals(tag)) {
            return new ItemOverclockBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_overclock is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSETTING: {
          if ("layout/item_setting_0".equals(tag)) {
            return new ItemSettingBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_setting is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSETTINGINFO: {
          if ("layout/item_setting_info_0".equals(tag)) {
            return new ItemSettingInfoBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_setting_info is invalid. Received: " + tag);
        }
        // Like activity_main, the plain tag gives ItemSystemBinding and the landscape tag gives
        // ItemSystemLandBinding.
        case  LAYOUT_ITEMSYSTEM: {
          if ("layout/item_system_0".equals(tag)) {
            return new ItemSystemBinding(component, view);
          }
          if ("layout-land/item_system_0".equals(tag)) {
            return new ItemSystemLandBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_system is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSYSTEMINFO: {
          if ("layout/item_system_info_0".equals(tag)) {
            return new ItemSystemInfoBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_system_info is invalid. Received: " + tag);
        }
      }
    }
    // Only an id missing from INTERNAL_LAYOUT_ID_LOOKUP reaches this line, because each of the
    // eight known indices either returns a binding or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    // A null or empty array returns before any lookup, so views[0] below is always in bounds.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked, and the other views are not read.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    // Even a tagged first view of a known layout ends here, so this overload returns null for
    // every input it does not throw on.
    return null;
  }
}
