// Stand-in for the Baidu map SDK's OverlayOptions: the base type of overlay descriptions passed to BaiduMap.addOverlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
