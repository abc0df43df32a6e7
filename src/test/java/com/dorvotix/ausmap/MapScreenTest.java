package com.dorvotix.ausmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorvotix.ausmap.activity.R;
import com.dorvotix.ausmap.activity.SDMapActivity;
import com.dorvotix.ausmap.manager.MapManager;
import com.dorvotix.ausmap.model.MapImage;
import com.dorvotix.ausmap.util.PointUtilities;

import org.junit.Test;

public class MapScreenTest extends AppDriver {

    @Test
    public void startShowsTheSavedLevelTilesAroundTheCentreAndTheButtons() throws Exception {
        SDMapActivity map = launch();
        MapManager mapManager = MapManager.getInstance();
        assertEquals(3, mapManager.getLevel());
        assertNotNull(find(map, "Level 3"));
        int[] centre = PointUtilities.pixelToRowCol(mapManager.getCentreX(), mapManager.getCentreY(), 3);
        boolean centreTile = false;
        for (MapImage tile : mapManager.getToDrawImages()) {
            centreTile |= tile.getRow() == centre[0] && tile.getColumn() == centre[1];
        }
        assertTrue(centreTile);
        for (int button : new int[] { R.drawable.zoom_in_enabled, R.drawable.zoom_out_enabled, R.drawable.search,
                R.drawable.location, R.drawable.centre }) {
            assertNotNull(showing(map, button));
        }
    }
}
