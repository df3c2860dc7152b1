// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM. A view manager for a view with no children.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
