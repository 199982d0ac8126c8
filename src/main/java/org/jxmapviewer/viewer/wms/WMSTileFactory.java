package org.jxmapviewer.viewer.wms;

import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.TileFactoryInfo;

/**
 * Tile factory for Web map service implementations.
 * WMS maps use Google maps as a reference but assume 
 * cutting the world in half a portion at a time. 
 * 
 * The first zoom level to show the entire map is zoom level 1, the second
 * 1/4 of the world and so on. We define the first zoom level to show the
 * entire map as zoom level 15 with the bottom going down to zoom level 17.
 *
 */
public class WMSTileFactory extends DefaultTileFactory {
    public WMSTileFactory(WMSService wms) {
        super(new TileFactoryInfo(0, 15, 17, 
                500, true, true, // tile size is 500 and x/y orientation is normal 
                "", "x", "y", "zoom") {

                    @Override
                    public String getTileUrl(int x, int y, int zoom) {
                        // Inverts the zoom so the top level 15 becomes 2 and the bottom level 17
                        // becomes 0.
                        int effectiveZoom = 17 - zoom;
                        int numberOfPortions = 4;
                        // At effective zoom 2 this is 2; at 0 the int cast truncates 0.5 to 0.
                        int totalMapXY = (int)Math.pow(2, effectiveZoom - 1);

                        // With totalMapXY 2, x 0..3 becomes -2..1 and y 0..3 becomes 1..-2.
                        x = x - totalMapXY;
                        y = totalMapXY - 1 - y;
                        return wms.toWMSURL(x, y, effectiveZoom, getTileSize(zoom));
                    }
        });
    }
}
