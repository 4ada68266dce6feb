/*
 * Supplies a fixed table of injection points to the Guice annotation database, so the injector
 * knows which classes and fields carry Inject or InjectView and which types may be bound. Each
 * fill method adds entries to a collection the caller passes in and returns nothing.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

public class AnnotationDatabaseImpl extends AnnotationDatabase {

  @Override
  public void fillAnnotationClassesAndFieldsNames(
      HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToFieldSet) {

    // The annotation's inner map is reused when the caller already created one, so entries there
    // under the same annotation are kept. A new map is made only when the key is missing.
    String annotationClassName = "com.google.inject.Inject";
    Map<String, Set<String>> mapClassWithInjectionNameToFieldSet =
        mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);
    if (mapClassWithInjectionNameToFieldSet == null) {
      mapClassWithInjectionNameToFieldSet = new HashMap<String, Set<String>>();
      mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName,
          mapClassWithInjectionNameToFieldSet);
    }

    {
      String classWithInjectionPointClassName = "pl.alteno.ui.MainFragment";
      Set<String> fieldNameSet = new HashSet<String>();
      // put replaces any field set already recorded for this class under this annotation rather
      // than merging with it.
      mapClassWithInjectionNameToFieldSet.put(classWithInjectionPointClassName,
              fieldNameSet);

      fieldNameSet.add("mFacebookHelper");
    }
    annotationClassName = "roboguice.inject.InjectView";
    mapClassWithInjectionNameToFieldSet =
        mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);
    if (mapClassWithInjectionNameToFieldSet == null) {
      mapClassWithInjectionNameToFieldSet = new HashMap<String, Set<String>>();
      mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName,
          mapClassWithInjectionNameToFieldSet);
    }

    {
      String classWithInjectionPointClassName = "pl.alteno.ui.ImageSlideFragment";
      Set<String> fieldNameSet = new HashSet<String>();
      mapClassWithInjectionNameToFieldSet.put(classWithInjectionPointClassName,
              fieldNameSet);

      fieldNameSet.add("mActionButton");
      fieldNameSet.add("mImageView");
      fieldNameSet.add("mSpinner");
      fieldNameSet.add("mReloadButton");
      fieldNameSet.add("mWebView");
    }
    {
      // MainFragment appears again, but in the InjectView map, so it does not overwrite its Inject
      // entry above.
      String classWithInjectionPointClassName = "pl.alteno.ui.MainFragment";
      Set<String> fieldNameSet = new HashSet<String>();
      mapClassWithInjectionNameToFieldSet.put(classWithInjectionPointClassName,
              fieldNameSet);

      fieldNameSet.add("mLikeBtn");
      fieldNameSet.add("mShareBtn");
      fieldNameSet.add("mPager");
      fieldNameSet.add("mCategoryBtn");
      fieldNameSet.add("mRateBtn");
      fieldNameSet.add("mAdView");
      fieldNameSet.add("mSaveBtn");
      fieldNameSet.add("mNextBtn");
      fieldNameSet.add("mPrevBtn");
    }

  }

  /**
   * No injected methods or constructors are recorded, so this method and the next leave their maps
   * untouched.
   */
  @Override
  public void fillAnnotationClassesAndMethods(
      HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToMethodsSet) {
  }

  @Override
  public void fillAnnotationClassesAndConstructors(
      HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToConstructorsSet) {
  }

  @Override
  public void fillClassesContainingInjectionPointSet(HashSet<String> classesContainingInjectionPointsSet) {
    // These are the same two classes that appear as keys in the field maps above.
    classesContainingInjectionPointsSet.add("pl.alteno.ui.ImageSlideFragment");
    classesContainingInjectionPointsSet.add("pl.alteno.ui.MainFragment");
  }

  @Override
  public void fillBindableClasses(HashSet<String> injectedClasses) {
    injectedClasses.add("android.widget.ImageButton");
    injectedClasses.add("android.widget.ProgressBar");
    injectedClasses.add("pl.alteno.ui.ScrollableGestureImageView");
    injectedClasses.add("com.google.android.gms.ads.AdView");
    injectedClasses.add("android.widget.Button");
    injectedClasses.add("android.view.View");
    injectedClasses.add("android.support.v4.view.ViewPager");
    injectedClasses.add("android.webkit.WebView");
    injectedClasses.add("pl.alteno.util.FacebookHelper");
    // Each fragment manager type is added only when the matching FragmentUtil flag is set.
    if (FragmentUtil.hasNative)
      injectedClasses
          .add("android.app.FragmentManager");
    if (FragmentUtil.hasSupport)
      injectedClasses
          .add("android.support.v4.app.FragmentManager");
  }

}
