// Stand-in for the uni-app runtime: the page's description of a component.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData<T> {
}
