/*
 * Renders a scrollable grid of string cells with a frozen title row and title column inside an
 * image view. It keeps three full-size bitmaps: a static background with grid lines and titles, a
 * layer of cell text, and a layer of cursor and marker highlights. CreatWorkSheet has to run
 * first, because it sets the density, sizes and bitmaps that every other method uses. SetData
 * fills the text layer, while taps, SetMarker and the clear methods repaint the highlight layer.
 * Each change ends in SetViewWorkSheet, which stacks the layers and copies the visible regions at
 * the current scroll offset into a view-sized bitmap.
 */
package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Rows are drawn bottom-up: row index y starts CellHeight*(MaxY - y) units below the top, so row 0
 * is lowest and row MaxY-1 sits just under the title row. Layout sizes are kept in units and
 * multiplied by the density dp only when drawing.
 */
public class SpreadSheet extends AppCompatImageView
{

    /**
     * Static layer painted once in CreatWorkSheet: white background, blue title bands, grid lines
     * and titles.
     */
    private Bitmap SpreadSheetImage;
    /**
     * Highlight layer, fully cleared and repainted by DrawCursor for markers and the selected
     * cell, row or column.
     */
    private Bitmap CursorSheet;
    /**
     * Cell text layer, redrawn by the SetData overloads and transparent outside the text.
     */
    private Bitmap WorkSheet;
    private float dp;

    /**
     * Committed scroll offset in bitmap pixels, clamped by OffsetX/OffsetY and stored only when a
     * touch ends; sx and sy hold where that touch began.
     */
    private float PosX;
    private float PosY;
    private float sx;
    private float sy;
    /**
     * Sizes in units before density scaling; TextWidth is half the text size and serves as a
     * per-character width in CellWidth.
     */
    private float TextWidth,CellWidth,CellHeight;

    private String[] TitleX;
    private String[] TitleY;
    /**
     * Cell strings indexed [column][row], sharing the array passed to SetData(String[][]).
     */
    private String[][] Data;
    private int MaxX;
    private int MaxY;
    private int CellSize;
    private int TextSize;

    private int View_Height;
    private int View_Width;
    private int WorkSheet_Height;
    private int WorkSheet_Width;
    /**
     * Selection code: -2 means nothing is selected. -1 in X means the row-title column was tapped
     * (whole row), -1 in Y means the title row was tapped (whole column), and both -1 means the
     * corner (whole sheet).
     */
    private int WorkSheet_CursorX;
    private int WorkSheet_CursorY;

    /**
     * Numeric value of each column and row title, searched by SetMarker; a title that fails to
     * parse counts as 0.
     */
    private int[] RangeX;
    private int[] RangeY;
    /**
     * Inclusive index ranges of the columns and rows whose titles are highlighted in red; -1 means
     * no marker.
     */
    private int MarkerX1;
    private int MarkerX2;
    private int MarkerY1;
    private int MarkerY2;

    /**
     * Counts move events since the last down event, so the up handler can tell a tap from a drag.
     */
    private int TouchMode;
    private OnCursorSelectListener listener;
    private Boolean FocusFlg = false;

    public SpreadSheet(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the text size from the layout attributes, defaulting to 18; recycling in finally
        // returns the typed array even if reading throws.
        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.SpreadSheet, 0, 0);

        try {
            TextSize = a.getInteger(R.styleable.SpreadSheet_TextSize, 18);
        } finally {
            a.recycle();
        }
    }

    public void setOnOnCursorSelectListener(OnCursorSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Move events preview the scroll without storing it; only the up event commits PosX/PosY.
     * Returning true keeps the view receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerCount = event.getPointerCount();
        int pointerId = event.getPointerId(pointerIndex);

        // Refreshed here because OffsetX/OffsetY clamp against the current view size.
        View_Width = getWidth();
        View_Height = getHeight();

        switch ((action & MotionEvent.ACTION_MASK)) {
            case MotionEvent.ACTION_DOWN: //ダウンの場合の処理
                TouchMode = 0;
                sx = event.getX();
                sy = event.getY();
                break;
            case MotionEvent.ACTION_UP: //アップの場合の処理
                // The offset grows as the finger moves left or up: a 100 px drag to the left from
                // PosX 0 gives 100 before clamping.
                float wx = PosX + (sx - event.getX());
                float wy = PosY + (sy - event.getY());
                wx = OffsetX((int)wx);
                wy = OffsetY((int)wy);
                PosX = wx;
                PosY = wy;
                // Fewer than 10 move events count as a tap, so small finger jitter still selects a
                // cell, though the small scroll of that touch is still applied above. The listener
                // receives the new cursor, including -1 for title taps.
                if (TouchMode < 10) {
                float x = event.getX();
                float y = event.getY();
                SetCursor(x,y);
                    if (listener != null) {
                        listener.OnCursorSelect(this,WorkSheet_CursorX,WorkSheet_CursorY);
                    }
                }
                SetViewWorkSheet((int)PosX,(int)PosY);
                break;
            case MotionEvent.ACTION_MOVE:  //移動の場合の処理
                // Each move is measured from the touch-down point against the unchanged PosX/PosY,
                // so offsets do not accumulate between moves.
                TouchMode++;
                wx = PosX + (sx - event.getX());
                wy = PosY + (sy - event.getY());
                wx = OffsetX((int)wx);
                wy = OffsetY((int)wy);
                SetViewWorkSheet((int)wx,(int)wy);
                break;
        }
        // Taking focus matters because losing it clears the cursor in onFocusChanged.
        if (!FocusFlg) {
            requestFocus();
        }
        return true;
    }

    /**
     * Sets dp, the sizes, all three layers and the title ranges, and resets scroll, cursor (-2)
     * and markers (-1). xtitle needs at least xmax entries and ytitle at least ymax.
     */
    public void CreatWorkSheet(int xmax, int ymax, int cellsize, String[] xtitle, String[] ytitle)
    {
        dp = getResources().getDisplayMetrics().density;

        MaxX = xmax;
        MaxY = ymax;
        CellSize = cellsize;
        PosX = 0;
        PosY = 0;
        WorkSheet_CursorX = -2;
        WorkSheet_CursorY = -2;
        MarkerX1 = -1;
        MarkerX2 = -1;
        MarkerY1 = -1;
        MarkerY2 = -1;


        // Example with TextSize 18, cellsize 4 and dp 2: TextWidth 9 (integer division),
        // CellHeight 24, CellWidth 45.
        TextWidth = TextSize / 2;
        CellHeight = TextSize + 6;
        CellWidth = (cellsize + 1) * TextWidth;

        // Width is the 40-unit title column plus all cells, scaled once: with xmax 10, (40 +
        // 45*10)*2 = 980 px. Height is one title row plus ymax rows: with ymax 8, (24 + 24*8)*2 =
        // 432 px.
        WorkSheet_Width = 40;
        WorkSheet_Width = (int)(WorkSheet_Width + (CellWidth * xmax));
        WorkSheet_Width = (int)(WorkSheet_Width * dp);
        WorkSheet_Height = (int)CellHeight;
        WorkSheet_Height = (int)(WorkSheet_Height + (CellHeight * ymax));
        WorkSheet_Height = (int)(WorkSheet_Height * dp);


        SpreadSheetImage = Bitmap.createBitmap(WorkSheet_Width,WorkSheet_Height,Bitmap.Config.ARGB_8888);
        WorkSheet = Bitmap.createBitmap(WorkSheet_Width,WorkSheet_Height,Bitmap.Config.ARGB_8888);
        CursorSheet = Bitmap.createBitmap(WorkSheet_Width,WorkSheet_Height,Bitmap.Config.ARGB_8888);

        Canvas cv = new Canvas(SpreadSheetImage);
        Paint paint = new Paint();

        //背景部分の表示
        //白塗りつぶし
        cv.drawColor(Color.WHITE);
        //ヘッダの枠表示
        paint.setColor(Color.argb(255,48,63,159));
        paint.setStyle(Paint.Style.FILL);
        // The top band is the column-title row and the left band the 40-unit row-title column;
        // both share one fill.
        cv.drawRect(0, 0, WorkSheet_Width, CellHeight * dp, paint);
        //残りの部分
        cv.drawRect(0,0,(40 * dp),WorkSheet_Height,paint);


        // Each column gets a white separator inside the title row and a gray one down the data
        // area at its left edge; each row gets the same along its top.
        for (int x = 0; x < xmax; x++) {
            paint.setColor(Color.argb(255,255,255,255));
            cv.drawLine(dp * (40+(x * CellWidth)), 0, dp * (40+(x * CellWidth)), dp * CellHeight, paint);
            paint.setColor(Color.argb(255,178,178,178));
            cv.drawLine(dp * (40+(x * CellWidth)), dp * CellHeight,dp * (40+(x * CellWidth)),WorkSheet_Height,paint);
        }
        for (int y = 0; y < ymax; y++) {
            paint.setColor(Color.argb(255,255,255,255));
            cv.drawLine(0, dp * (CellHeight + (y * CellHeight)), dp * 40, dp * (CellHeight + (y * CellHeight)),paint);
            paint.setColor(Color.argb(255,178,178,178));
            cv.drawLine(dp * 40, dp * (CellHeight + (y * CellHeight)),WorkSheet_Width ,  dp * (CellHeight + (y * CellHeight)),paint);
        }

        TitleX = new String[MaxX];
        TitleY = new String[MaxY];

        RangeX = new int[MaxX];
        RangeY = new int[MaxY];

        // The passed arrays replace the ones just allocated, so the titles are the caller's own
        // arrays.
        TitleX = xtitle;
        TitleY = ytitle;

        for (int x = 0; x < MaxX; x++) {
            try {
                RangeX[x] = Integer.parseInt(TitleX[x]);
            } catch (NumberFormatException e){
                RangeX[x] = 0;
            }
        }
        for (int y = 0; y < MaxY; y++) {
            try {
                // The last character of each row title is dropped before parsing, so a title such
                // as "50x" yields 50.
                RangeY[y] = Integer.parseInt(TitleY[y].substring(0,TitleY[y].length() - 1));
            } catch (NumberFormatException e){
                RangeY[y] = 0;
            }
        }

        //タイトルの描画
        paint.setColor(Color.WHITE); //色をセットする
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * dp);
        paint.setAntiAlias(true);
        for (int x = 0; x < xmax; x++){
            cv.drawText(TitleX[x] , dp * (40 + (CellWidth/2) + (CellWidth * x)),dp * (CellHeight-4),paint);
        }

        for (int y = 0; y < ymax; y++){
            // Row titles are centered at 20 units in the title column and placed bottom-up to
            // match the data rows.
            cv.drawText(TitleY[y] , dp * (20),dp * (CellHeight-4 + (CellHeight * (MaxY - y))),paint);
        }
        // Shows the bare background until SetData or another update calls SetViewWorkSheet.
        setImageBitmap(SpreadSheetImage);
    }

    /**
     * Redraws every cell after clearing the text layer to transparent, so no old text remains. The
     * array is indexed [x][y] and must be at least MaxX by MaxY.
     */
    public void SetData(String[][] data)
    {
        Data = new String[MaxX][MaxY];
        Data = data;
        Canvas cv = new Canvas(WorkSheet);
        Paint paint = new Paint();
        cv.drawColor(0,PorterDuff.Mode.CLEAR);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(TextSize * dp);
        paint.setColor(Color.BLACK); //色をセットする
        paint.setAntiAlias(true);
        for (int y = 0; y < MaxY; y++) {
            for (int x = 0; x < MaxX; x++) {
                DrawCell(cv,Data[x][y],x,y,paint);
            }
        }
        SetViewWorkSheet((int)PosX,(int)PosY);
    }

    /**
     * Writes one string to the current selection. With no cursor (-2) it does nothing, and with
     * both indices set it writes one cell. Otherwise it fills every cell of the selected row or
     * column, or of the whole sheet for the corner, and redraws the full text layer.
     */
    public void SetData(String data) {
        if (WorkSheet_CursorX == -2) {
            return;
        }
        if (WorkSheet_CursorX >= 0 && WorkSheet_CursorY >= 0) {
            SetData(WorkSheet_CursorX, WorkSheet_CursorY, data);
            return;
        }
        // Example: cursor (-1, 3) keeps x spanning 0..MaxX-1 and fixes y at 3, filling row 3.
        int sx = 0;
        int ex = MaxX - 1;
        int sy = 0;
        int ey = MaxY - 1;
        if (WorkSheet_CursorX >= 0) {
            sx = WorkSheet_CursorX;
            ex = WorkSheet_CursorX;
        }
        if (WorkSheet_CursorY >= 0) {
            sy = WorkSheet_CursorY;
            ey = WorkSheet_CursorY;
        }
        for (int y = sy; y <= ey; y++){
            for (int x = sx; x <= ex; x++) {
                Data[x][y] = data;
            }
        }
        Canvas cv = new Canvas(WorkSheet);
        Paint paint = new Paint();
        cv.drawColor(0,PorterDuff.Mode.CLEAR);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(TextSize * dp);
        paint.setColor(Color.BLACK); //色をセットする
        paint.setAntiAlias(true);
        for (int y = 0; y < MaxY; y++) {
            for (int x = 0; x < MaxX; x++) {
                DrawCell(cv,Data[x][y],x,y,paint);
            }
        }
        SetViewWorkSheet((int)PosX,(int)PosY);
    }


    /**
     * Clears only this cell's rectangle with CLEAR mode so it turns transparent, then redraws its
     * text; the other cells are untouched. Indices are not range-checked.
     */
    public void SetData(int x, int y, String data)
    {
        Data[x][y] = data;
        Canvas cv = new Canvas(WorkSheet);
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        float left = (40 + ( CellWidth * x)) * dp;
        // Same bottom-up placement as DrawCell: with CellHeight 24, MaxY 8 and dp 2, row 7 starts
        // at 48 px, directly under the title row.
        float top = CellHeight * (MaxY - y) * dp;
        float right = left + (CellWidth * dp);
        float bottom = top + (CellHeight * dp);
        cv.drawRect(left,top,right,bottom,paint);
        paint.reset();
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(TextSize * dp);
        paint.setColor(Color.BLACK); //色をセットする
        paint.setAntiAlias(true);
        DrawCell(cv,Data[x][y],x,y,paint);
        SetViewWorkSheet((int)PosX,(int)PosY);
    }

    /**
     * Returns an empty string unless a single cell is selected, so nothing is returned for a whole
     * row, column or no cursor.
     */
    public String GetData()
    {
        if (WorkSheet_CursorX >= 0 && WorkSheet_CursorY >= 0) {
            return Data[WorkSheet_CursorX][WorkSheet_CursorY];
        } else {
            return "";
        }
    }

    public String GetData(int x, int y)
    {
        return Data[x][y];
    }

    /**
     * Drops the green selection; the layer is redrawn so markers stay visible.
     */
    public void ClearCursor()
    {
        WorkSheet_CursorX = -2;
        WorkSheet_CursorY = -2;
        DrawCursor(WorkSheet_CursorX,WorkSheet_CursorY);
        SetViewWorkSheet((int)PosX,(int)PosY);
    }

    /**
     * Marks the column pair and row pair that bracket the inputs; each scan stops at the first
     * title value not less than the input.
     */
    public void SetMarker(int rpm,int load)
    {
        int x = 0;
        while (x < MaxX) {
            if (rpm <= RangeX[x]) break;
            x++;
        }
        MarkerX2 = x;
        // With RangeX {1000, 2000, 3000}, rpm 1500 stops at 1 and marks columns 0..1, rpm 500
        // stops at 0 and marks column 0 only, and rpm 4000 reaches 3 and marks column 2 only.
        if (MarkerX2 == 0)
        {
            MarkerX1 = 0;
        }
        if (MarkerX2 > 0 && MarkerX2 < MaxX)
        {
            MarkerX1 = x - 1;
        }
        // Past the last title the index equals MaxX and is pulled back to the last column, keeping
        // DrawCursor within TitleX.
        if (MarkerX2 == MaxX)
        {
            MarkerX1 = x - 1;
            MarkerX2 = x - 1;
        }

        int y = 0;
        while (y < MaxY) {
            if (load <= RangeY[y]) {
                break;
            }
            y++;
        }
        MarkerY2 = y;
        if (MarkerY2 == 0)
        {
            MarkerY1 = 0;
        }
        if (MarkerY2 > 0 && MarkerY2 < MaxY)
        {
            MarkerY1 = y - 1;
        }
        if (MarkerY2 == MaxY)
        {
            MarkerY1 = y - 1;
            MarkerY2 = y - 1;
        }

        DrawCursor(WorkSheet_CursorX,WorkSheet_CursorY);
        SetViewWorkSheet((int)PosX,(int)PosY);
    }

    public void ClearMarker()
    {
        MarkerX1 = -1;
        MarkerX2 = -1;
        MarkerY1 = -1;
        MarkerY2 = -1;
        DrawCursor(WorkSheet_CursorX,WorkSheet_CursorY);
        SetViewWorkSheet((int)PosX,(int)PosY);
    }


    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        FocusFlg = gainFocus;
        // Losing focus drops the selection, so a cell shows as selected only while this view holds
        // focus.
        if (!FocusFlg) {
            ClearCursor();
        }
    }

    /**
     * Clamps a horizontal offset to 0..WorkSheet_Width minus the visible width. With a 980 px
     * sheet and a 600 px view, 500 becomes 380 and -20 becomes 0. When the sheet is no wider than
     * the view, the result is 0.
     */
    private float OffsetX(float x)
    {
        float wx;
        wx = Math.min(WorkSheet_Width, View_Width);
        if (x < 0) {
            x = 0;
        }
        if (WorkSheet_Width - x <= wx) {
            x = WorkSheet_Width - wx;
        }
        return x;
    }

    /**
     * Same clamping vertically, against the sheet and view heights.
     */
    private float OffsetY(float y)
    {
        float wy = Math.min(WorkSheet_Height, View_Height);
        if (y < 0) {
            y = 0;
        }
        if (WorkSheet_Height - y <= wy) {
            y = WorkSheet_Height - wy;
        }
        return y;
    }

    /**
     * The title tests use the raw view position because the titles stay fixed, while the cell
     * index adds the scroll offset.
     */
    private void SetCursor(float vx,float vy)
    {
        int cellwidth = (int)(CellWidth * dp);
        int px = (int)(PosX + vx);
        int py = (int)(PosY + vy);
        int cx,cy = 0;
        if (vx < (40 * dp)) {
            cx = -1;
        } else {
            // Example with 90 px cells and dp 2: px 300 gives (300 - 80) / 90 = 2; taps past the
            // last column are clamped to MaxX - 1 below.
            cx = (px - (int) (40 * dp)) / cellwidth;
        }
        cx = Math.min(cx,MaxX - 1);
        if (vy < (CellHeight * dp)) {
            cy = -1;
        } else {
            // Example with CellHeight 24, dp 2 and MaxY 8: py 100 gives (100 - 48) / 48 = 1 row
            // from the top, which is row 6 after flipping.
            cy = py - (int) (CellHeight * dp);
            cy = cy / (int) (CellHeight * dp);
            // The row index is flipped to match the bottom-up drawing. Taps below the last row are
            // clamped to it.
            cy = Math.max(MaxY - cy - 1, 0);
        }
        cy = Math.min(cy,MaxY - 1);
        WorkSheet_CursorX = cx;
        WorkSheet_CursorY = cy;
        DrawCursor(WorkSheet_CursorX,WorkSheet_CursorY);
    }

    /**
     * Repaints in order: red marker titles, then, if a cursor exists, green title highlights and a
     * 2-dp green outline. Drawing green last lets the cursor cover a marker on the same title.
     */
    private void DrawCursor(int x,int y)
    {
        Canvas cv = new Canvas(CursorSheet);
        Paint paintbg = new Paint();
        Paint painttxt = new Paint();
        int cellwidth = (int)(CellWidth * dp);

        cv.drawColor(0,PorterDuff.Mode.CLEAR);

        paintbg.setColor(Color.argb(255,255,0,0));
        paintbg.setStyle(Paint.Style.FILL);
        paintbg.setAntiAlias(true);
        painttxt.setColor(Color.WHITE); //色をセットする
        painttxt.setTextAlign(Paint.Align.CENTER);
        painttxt.setTextSize(14 * dp);
        painttxt.setAntiAlias(true);
        if (MarkerX1 >= 0) {
            for (int i = MarkerX1; i <= MarkerX2; i++) {
                cv.drawRect((dp * 40) + (i * cellwidth), 0, (dp * 40) + (i * cellwidth) + cellwidth, dp * CellHeight, paintbg);
                cv.drawText(TitleX[i], (dp * 40) + (cellwidth / 2) + (cellwidth * i), dp * (CellHeight - 4), painttxt);
            }
        }
        if (MarkerY1 >= 0) {
            for (int i = MarkerY1; i <= MarkerY2; i++) {
                cv.drawRect(0, CellHeight * (MaxY - i) * dp, 40 * dp, (CellHeight + (CellHeight * (MaxY - i))) * dp, paintbg);
                cv.drawText(TitleY[i], (dp * 20), dp * (CellHeight - 4 + (CellHeight * (MaxY - i))), painttxt);
            }
        }
        // With no cursor only the markers are drawn.
        if (x == -2) return;

        int sx,ex,sy,ey = 0;
        paintbg.setColor(Color.argb(255,0,200,0));
        paintbg.setStyle(Paint.Style.FILL);
        paintbg.setAntiAlias(true);

        painttxt.setColor(Color.WHITE); //色をセットする
        painttxt.setTextAlign(Paint.Align.CENTER);
        painttxt.setTextSize(14 * dp);
        painttxt.setAntiAlias(true);
        // A column tap (x set, y -1) lights one column title and the corner (both -1) lights all
        // of them. For a row tap (x -1, y set) the empty range 0..-1 lights none.
        if (x >= 0) {
            sx = x;
            ex = x;
        } else {
            if (y == -1) {
                sx = 0;
                ex = MaxX - 1;
            } else {
                sx = 0;
                ex = -1;
            }
        }
        for (int i = sx; i <= ex; i++) {
            cv.drawRect((dp * 40)+ (i * cellwidth), 0, (dp * 40) + (i * cellwidth) + cellwidth, dp * CellHeight, paintbg);
            cv.drawText(TitleX[i], (dp * 40) + (cellwidth / 2) + (cellwidth * i), dp * (CellHeight-4), painttxt);
        }

        if (y >= 0) {
            sy = y;
            ey = y;
        } else {
            if (x == -1) {
                sy = 0;
                ey = MaxY - 1;
            } else {
                sy = 0;
                ey = -1;
            }
        }
        for (int i = sy; i <= ey; i++) {
            cv.drawRect(0, CellHeight * (MaxY - i) * dp,  40 * dp, (CellHeight + (CellHeight * (MaxY - i))) * dp, paintbg);
            cv.drawText(TitleY[i], (dp * 20),dp * (CellHeight-4 + (CellHeight * (MaxY - i))),painttxt);
        }
        // The outline starts as the whole data area and narrows to one column and/or one row; a
        // row selection keeps the full width but only that row's height.
        paintbg.setStyle(Paint.Style.STROKE);
        paintbg.setStrokeWidth(dp * 2);
        float svx = dp * 40;
        float evx = WorkSheet_Width - dp;
        float svy = dp * CellHeight;
        float evy = WorkSheet_Height - dp;
        if (x >= 0) {
            svx = dp * 40 + (x * cellwidth);
            evx = dp * 40 + (x * cellwidth) + cellwidth;
        }
        if (y >= 0) {
            svy = (MaxY-y)*CellHeight*dp;
            evy = (MaxY-y)*CellHeight*dp + (CellHeight*dp);
        }
        cv.drawRect(svx,svy,evx,evy,paintbg);
    }

    /**
     * Draws Data[x][y] ending 2 units inside the cell's right edge, given the right alignment the
     * callers set, with its baseline 4 units above the cell's bottom.
     */
    private void DrawCell(Canvas cv,String data,int x,int y,Paint paint)
    {
        cv.drawText(Data[x][y],(dp * (40 + CellWidth - 2 + (CellWidth * x))), dp * (CellHeight-4 + (CellHeight * (MaxY - y))), paint);
    }

    /**
     * Builds a new displayed bitmap on each call by stacking the three layers and copying four
     * regions. The corner stays fixed, the title row shifts by sx only, the title column by sy
     * only, and the data by both.
     */
    private void SetViewWorkSheet(int sx,int sy) {
        View_Width = getWidth();
        View_Height = getHeight();
        // Before layout the view size is 0; falling back to the sheet size keeps the crop widths
        // positive.
        if (View_Width == 0) View_Width = WorkSheet_Width;
        if (View_Height == 0) View_Height = WorkSheet_Height;
        int wx = Math.min(WorkSheet_Width, View_Width);
        int wy = Math.min(WorkSheet_Height, View_Height);
        Paint paint = new Paint();
        Matrix matrix = new Matrix();
        Bitmap sheet = Bitmap.createBitmap(WorkSheet_Width, WorkSheet_Height, Bitmap.Config.ARGB_8888);
        Canvas cvsheet = new Canvas(sheet);
        cvsheet.drawBitmap(SpreadSheetImage, 0, 0, paint);
        cvsheet.drawBitmap(WorkSheet, 0, 0, paint);
        cvsheet.drawBitmap(CursorSheet, 0, 0, paint);

        // The crop origins rely on sx and sy lying in the ranges OffsetX/OffsetY produce, so each
        // region fits inside the sheet.
        Bitmap stitle = Bitmap.createBitmap(sheet, 0, 0, (int) (dp * 40), (int) (CellHeight * dp), matrix, true);
        Bitmap xtitle = Bitmap.createBitmap(sheet, sx + (int) (dp * 40), 0, wx - (int) (dp * 40), (int) (CellHeight * dp), matrix, true);
        Bitmap ytitle = Bitmap.createBitmap(sheet, 0, sy + (int) (CellHeight * dp), (int) (dp * 40), wy - (int) (CellHeight * dp), matrix, true);
        Bitmap data = Bitmap.createBitmap(sheet, sx + (int) (dp * 40), sy + (int) (CellHeight * dp), wx - (int) (dp * 40), wy - (int) (CellHeight * dp), matrix, true);

        // Sized to the whole view; when the sheet is smaller, the remainder stays transparent.
        Bitmap bmp = Bitmap.createBitmap(View_Width, View_Height, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);

        cv.drawBitmap(stitle, 0, 0, paint);
        cv.drawBitmap(xtitle, (int) (40 * dp), 0, paint);
        cv.drawBitmap(ytitle, 0, (int) (CellHeight * dp), paint);
        cv.drawBitmap(data, (int) (40 * dp), (int) (CellHeight * dp), paint);

        setImageBitmap(bmp);
    }

    /**
     * Receives a tap's selected column and row, using the same -1 title codes as the cursor
     * fields.
     */
    interface OnCursorSelectListener {
        void OnCursorSelect(View view, int x, int y);
    }
}
