/*
 * Renders a line graph into an offscreen ARGB bitmap and shows it as this view's image.
 * CreateGraph must run first, after the view has been laid out, because it sizes the bitmap from
 * getWidth/getHeight and sets up the axis data. Every setter then stores its value and calls
 * DrawMap, which repaints the whole bitmap from scratch. X positions come from the RangeX
 * breakpoints spread across the width, Y from each data value times ScaleZ measured up from the
 * bottom edge, and a green dot marks the point at index stPointX.
 */
package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class MapGraph extends AppCompatImageView {

    private Bitmap GraphImage;      //描画用BitmapImage

    private float dp;               //ディスプレイの密度

    private int Graph_Width;        //グラフ描画領域の画素数X
    private int Graph_Height;       //グラフ描画領域の画素数Y

    private float MapWidth;


    private int MaxX;               //最大データ数
    private float ScaleZ;            //倍率


    private float sx;
    private float sy;

    private int[] Data;             //値
    private int[] RangeX;           //X範囲

    private int stPointX;           //開始X位置

    private int MarkerX1;           //マーカー位置X1
    private int MarkerX2;           //マーカー位置X2

    public MapGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //
    //
    // グラフ描画領域データ生成
    //
    //
    public void CreateGraph(int xmax, int zmax, int[] xrange) {

        Graph_Width = getWidth();
        Graph_Height = getHeight();

        MaxX = xmax;

        // Float division maps a value of zmax to the full height; e.g. height 300 and zmax 1500
        // give 0.2, so a value of 750 is drawn 150 px above the bottom.
        ScaleZ = (float) Graph_Height / (float) zmax;

        MapWidth = Graph_Width;

        stPointX = 0;
        MarkerX1 = -1;
        MarkerX2 = -1;

        // Needs a laid-out view: createBitmap throws if the width or height is 0.
        GraphImage = Bitmap.createBitmap(Graph_Width, Graph_Height, Bitmap.Config.ARGB_8888);

        Data = new int[MaxX];
        RangeX = new int[MaxX];

        // Keeps the caller's own array, so later changes to it show up on the next redraw; it
        // needs at least xmax entries, and MapPosX also reads its last entry as the right end of
        // the axis.
        RangeX = xrange;

        //
        //データ描画
        //
        DrawMap();

    }

    //
    //
    //グラフデータ設定
    //
    //
    public void SetData(int[] d) {

        // Stored by reference; DrawMap reads indices 0 to MaxX-1, so the array must be at least
        // that long.
        Data = d;

        //
        //データ描画
        //
        DrawMap();
    }

    public void SetData(int x, int d) {

        // Writes into whatever array Data refers to, which is the caller's array after
        // SetData(int[]).
        Data[x] = d;

        //
        //データ描画
        //
        DrawMap();
    }

    //
    //
    // 開始位置設定
    //
    //
    public void SetPoint(int x) {

        // A value outside 0..MaxX-1 never matches in DrawMap, so no dot is drawn for it.
        stPointX = x;

        //
        //データ描画
        //
        DrawMap();
    }

    //
    //
    //   マーカー位置
    //
    //
    public void SetMarker(int rpm) {

        // Linear search for the first breakpoint not below rpm; e.g. RangeX {1000,2000,3000} and
        // rpm 2500 stop at x=2, giving the bracketing pair 1 and 2.
        int x = 0;

        //範囲
        do {

            // Checked before indexing so an rpm above every breakpoint ends with x == MaxX instead
            // of reading past the array.
            if (x >= MaxX) break;

            if (rpm <= RangeX[x]) break;

            x++;

        } while (true);

        MarkerX2 = x;

        // rpm at or below the first breakpoint, e.g. 500 with the example above: both markers are
        // 0.
        if (MarkerX2 == 0) MarkerX1 = 0;

        if (MarkerX2 > 0 && MarkerX2 < MaxX) {

            MarkerX1 = MarkerX2 - 1;
        }

        // rpm above the last breakpoint, e.g. 4000: both markers clamp to MaxX-1, here 2.
        if (MarkerX2 == MaxX) {

            MarkerX1 = MaxX - 1;
            MarkerX2 = MaxX - 1;
        }

        //
        //データ描画
        //
        DrawMap();

    }

    //
    //
    //マーカークリア
    //
    //
    public void ClearMarker() {

        MarkerX1 = -1;
        MarkerX2 = -1;

        //
        //データ描画
        //
        DrawMap();
    }

    //
    //
    // グラフ描画
    //
    //
    private void DrawMap() {

        float gx1;           //グラフ座標
        float gy1;

        float gx2;           //グラフ座標
        float gy2;

        int x;
        int y;

        // The canvas draws straight into GraphImage; each call clears it to black and repaints
        // everything.
        Canvas cv = new Canvas(GraphImage);
        Paint pt = new Paint();
        Matrix mx2;
        mx2 = new Matrix();

        int r, g, b;

        //
        //背景
        //
        cv.drawColor(Color.BLACK);

        //
        //ベース線
        //
        r = 64;
        g = 64;
        b = 64;

        pt.setColor(Color.argb(255, r, g, b));
        pt.setAntiAlias(true);
        pt.setStrokeWidth(2);

        // Six horizontal grid lines; the integer arithmetic truncates, e.g. height 303 gives rows
        // at 0, 60, 121, 181, 242 and 303.
        for (y = 0; y <= 5; y++) {

            gx1 = 0;
            gy1 = Graph_Height * y / 5;

            gx2 = Graph_Width;
            gy2 = Graph_Height * y / 5;

            cv.drawLine(gx1, gy1, gx2, gy2, pt);
        }


        //
        //ベースライン
        //
        for (x = 0; x < MaxX; x++) {

            // One vertical grid line at each breakpoint's x position.
            gx1 = MapPosX(x);
            gy1 = 0;

            gx2 = MapPosX(x);
            gy2 = Graph_Height;

            cv.drawLine(gx1, gy1, gx2, gy2, pt);
        }


        pt.setColor(Color.WHITE);
        pt.setAntiAlias(true);
        pt.setStrokeWidth(2);

        float stpx = 0;
        float stpy = 0;


        for (x = 0; x < MaxX; x++) {

            if (x > 0) {

                // Joins point x-1 to point x, so MaxX points give MaxX-1 segments.
                gx1 = MapPosX(x - 1);
                // Subtracted from the height because canvas y grows downward.
                gy1 = Graph_Height - Data[x - 1] * ScaleZ;

                gx2 = MapPosX(x);
                gy2 = Graph_Height - Data[x] * ScaleZ;

                pt.setColor(Color.WHITE);
                pt.setStrokeWidth(2);

                cv.drawLine(gx1, gy1, gx2, gy2, pt);
            }

            //開始位置
            if (x == stPointX) {

                // Only recorded here; the dot is drawn after the loop so it sits on top of the
                // lines.
                stpx = MapPosX(x);
                stpy = Graph_Height - Data[x] * ScaleZ;
            }
        }

        //
        //開始位置
        //
        if (stPointX >= 0 && stPointX < MaxX) {

            pt.setColor(Color.GREEN);
            cv.drawCircle(stpx, stpy, 8, pt);
        }

        // Re-sets the same bitmap so the view shows the new drawing.
        setImageBitmap(GraphImage);
    }

    //
    //
    // マップ領域X
    //
    //
    private float MapPosX(int x) {

        // Linear mapping of breakpoint values onto the width; e.g. RangeX from 1000 to 5000 on an
        // 800 px map places the value 2000 at 1000*800/4000 = 200 px.
        float range = RangeX[RangeX.length - 1] - RangeX[0];
        float val = (float) (RangeX[x] - RangeX[0]);

        float mx;

        mx = (val * MapWidth / range);

        return mx;

    }

}
