/*
 * Shows a downloaded text or HTML chapter in a vertical scroll view and tracks the reading
 * position as a character offset into the document body. The host assigns the onReady,
 * onPositionChanged and onNextChapter callbacks. onReady fires once, after the first layout that
 * has a text layout. restoreOffset turns a saved offset back into a scroll position, and progress
 * reports the current one. After destroy, no callback runs.
 */
package me.zaza.reader;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

final class NativeTextReader extends ScrollView {
    /**
     * restoring is true while a posted restore is pending, so the scroll events from that jump are
     * not reported as reader movement. closed is set by destroy and blocks every later callback.
     */
    final TextDocument document; final TextView text; Runnable onReady=()->{}, onPositionChanged=()->{}, onNextChapter=()->{}; boolean ready, closed, restoring;
    NativeTextReader(Context context, TextDocument document){super(context);this.document=document;setFillViewport(false);setBackgroundColor(0xff151b29);setClipToPadding(false);text=new TextView(context);text.setTextColor(0xffe8edf5);text.setLinkTextColor(0xffb5ef86);text.setTextIsSelectable(true);text.setGravity(Gravity.START);text.setIncludeFontPadding(true);applySettings();if(document.format==TextDocument.Format.HTML)text.setText(Html.fromHtml(document.body,Html.FROM_HTML_MODE_LEGACY));else text.setText(document.body);addView(text,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        setContentDescription("Скачанный текст. Вертикальная прокрутка.");
        // Only vertical changes are reported, and only while the view is open and no restore is
        // running.
        setOnScrollChangeListener((view,x,y,oldX,oldY)->{if(!closed&&!restoring&&y!=oldY)onPositionChanged.run();});}
    NativeTextReader(Context context, JSONObject object){this(context, TextDocument.from(object));}
    /**
     * Stored preferences are clamped before use: a font size of 40 becomes 36 sp, and line spacing
     * 135 becomes a 1.35 multiplier. A 20 dp margin at density 2.5 becomes 50 px of side padding.
     * In onLayout, ready stays false until the view has a size and the TextView has built its
     * Layout. The callback is posted so it runs after this layout pass, and it checks closed again
     * at that point.
     */
    void applySettings(){SharedPreferences prefs=AppSettings.prefs(getContext());int size=Math.max(12,Math.min(36,prefs.getInt("textFontSizeSp",18)));int spacing=Math.max(100,Math.min(200,prefs.getInt("textLineSpacingPct",135)));int margin=Math.max(8,Math.min(48,prefs.getInt("textMarginDp",20)));float density=getResources().getDisplayMetrics().density;text.setTextSize(TypedValue.COMPLEX_UNIT_SP,size);text.setLineSpacing(0f,spacing/100f);int side=Math.round(margin*density);int vertical=Math.round(16*density);text.setPadding(side,vertical,side,vertical);}    @Override protected void onLayout(boolean changed,int l,int t,int r,int b){super.onLayout(changed,l,t,r,b);if(!closed&&!ready&&getWidth()>0&&getHeight()>0&&text.getLayout()!=null){ready=true;post(()->{if(!closed)onReady.run();});}}
    /**
     * The scroll position is measured inside the text by removing the TextView's top and top
     * padding, then clamped to the layout height. For example, with scrollY 500, top 0 and padding
     * 40, y is 460. The result is the first character offset of the line at that height, clamped
     * to the document length.
     */
    int positionOffset(){Layout layout=text.getLayout();if(layout==null||document.length()==0)return 0;int y=Math.max(0,Math.min(layout.getHeight(),getScrollY()-text.getTop()-text.getPaddingTop()));int line=layout.getLineForVertical(y);return Math.max(0,Math.min(document.length(),layout.getLineStart(line)));}
    /**
     * The offset is clamped before the jump. The jump is posted so it runs after layout. If the
     * view was closed or has no Layout, only the restoring flag is cleared. Otherwise the line's
     * top plus padding becomes scrollY, and one position change is reported after restoring is
     * cleared.
     */
    void restoreOffset(long offset){restoring=true;long bounded=Math.max(0,Math.min(document.length(),offset));post(()->{if(closed){restoring=false;return;}Layout layout=text.getLayout();if(layout==null){restoring=false;return;}scrollTo(0,Math.max(0,layout.getLineTop(layout.getLineForOffset((int)bounded))+text.getPaddingTop()));restoring=false;onPositionChanged.run();});}
    ContentProgress progress(){return ContentProgress.text(document.id,positionOffset(),document.length(),atEnd());}
    /**
     * The view counts as at the end when the bottom of the viewport is within 2 px of the child's
     * height. It is false before measurement, when the height is 0 or there is no child.
     */
    boolean atEnd(){View child=getChildAt(0);return child!=null&&getHeight()>0&&getScrollY()+getHeight()>=child.getHeight()-2;}
    /**
     * A forward step at the end scrolls nothing. It asks for the next chapter only if the
     * autoNextChapter preference is on, which is the default. Negative or zero steps always
     * scroll.
     */
    void forward(float pixels){if(pixels>0&&atEnd()){if(AppSettings.prefs(getContext()).getBoolean("autoNextChapter",true))onNextChapter.run();return;}smoothScrollBy(0,(int)pixels);}
    /**
     * The callbacks are swapped for no-ops so that runnables already posted call nothing after
     * teardown.
     */
    void destroy(){closed=true;restoring=false;onReady=()->{};onPositionChanged=()->{};onNextChapter=()->{};setOnScrollChangeListener(null);removeAllViews();}
}
