/*
 * Builds a 4 by 2 SpreadSheet with a cursor listener and no activity. It checks two things: how a
 * tap position maps to a cell or to a whole row, and how SetMarker brackets a value between
 * labelled columns and rows. The marker fields are private and are read by reflection.
 */
package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import static jp.selnelio.sptdcv180_2stroke_mach3_2d.ScreensTest.Tap;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpreadSheetTest {

    // 4 columns of 45 px after the 40 px header column; rows of 24 px, row 0 at the bottom
    private final SpreadSheet sheet = new SpreadSheet(RuntimeEnvironment.getApplication(), null);
    /**
     * Holds the last x and y from the listener. An x of -1 means a tap in the header column
     * selected the whole row.
     */
    private final int[] cursor = new int[2];

    public SpreadSheetTest() {
        sheet.CreatWorkSheet(4, 2, 4, new String[] { "1000", "2000", "3000", "4000" }, new String[] { "50%", "100%" });
        // The data is indexed [column][row], giving 4 columns of 2 zeros.
        sheet.SetData(new String[][] { { "0", "0" }, { "0", "0" }, { "0", "0" }, { "0", "0" } });
        sheet.setOnOnCursorSelectListener((v, x, y) -> { cursor[0] = x; cursor[1] = y; });
    }

    int Marker(String name) {
        return ReflectionHelpers.getField(sheet, name);
    }

    @Test
    public void aTapSelectsACellOrAWholeRowAndSetDataFillsTheSelection() {
        // Before any tap nothing is selected, so SetData("5") changes no cell.
        sheet.SetData("5");
        assertEquals("0", sheet.GetData(0, 0));

        // x = 90 falls in column 1 (pixels 85 to 130), and y = 60 lands in row 0.
        Tap(sheet, 40 + 45 + 5, 60);
        assertArrayEquals(new int[] { 1, 0 }, cursor);
        sheet.SetData("7");
        assertEquals("7", sheet.GetData());
        assertEquals("0", sheet.GetData(2, 0));

        // x = 10 is in the header column, so row 1 is selected. The next SetData fills its 4 cells
        // and leaves row 0 as it was.
        Tap(sheet, 10, 30);
        assertArrayEquals(new int[] { -1, 1 }, cursor);
        sheet.SetData("9");
        for (int x = 0; x < 4; x++) assertEquals("9", sheet.GetData(x, 1));
        assertEquals("7", sheet.GetData(1, 0));
        assertEquals("0", sheet.GetData(0, 0));

        // x = 445 is past the last column and is clamped to column 3.
        Tap(sheet, 40 + 45 * 9, 60);
        assertArrayEquals(new int[] { 3, 0 }, cursor);

        // y = 82 is below the last row and maps to row 0, the bottom row.
        Tap(sheet, 40 + 45 * 2 + 5, 24 * 3 + 10); // below the last row
        assertArrayEquals(new int[] { 2, 0 }, cursor);
        sheet.SetData("3");
        assertEquals("3", sheet.GetData(2, 0));
        assertEquals("9", sheet.GetData(2, 1));
    }

    @Test
    public void markersTakeTheColumnsAndRowsAroundTheValueClampedAtBothEnds() {
        sheet.SetMarker(500, 40);
        assertArrayEquals(new int[] { 0, 0, 0, 0 },
                new int[] { Marker("MarkerX1"), Marker("MarkerX2"), Marker("MarkerY1"), Marker("MarkerY2") });
        // 2500 lies between 2000 and 3000, giving columns 1 and 2, and 75 lies between 50 and 100,
        // giving rows 0 and 1. 500 and 40 are below the first labels, so both markers clamp to 0.
        // 9000 and 200 are above the last labels, so they clamp to column 3 and row 1.
        sheet.SetMarker(2500, 75);
        assertArrayEquals(new int[] { 1, 2, 0, 1 },
                new int[] { Marker("MarkerX1"), Marker("MarkerX2"), Marker("MarkerY1"), Marker("MarkerY2") });
        sheet.SetMarker(9000, 200);
        assertArrayEquals(new int[] { 3, 3, 1, 1 },
                new int[] { Marker("MarkerX1"), Marker("MarkerX2"), Marker("MarkerY1"), Marker("MarkerY2") });
    }
}
