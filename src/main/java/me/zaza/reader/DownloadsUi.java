/*
 * Builds and drives a downloads screen that lists chapter downloads grouped by work, with live
 * totals, a state filter and queue controls. show() swaps the activity content for a fixed header
 * above a ListView of work cards and starts a once-a-second poll. refresh() merges queue rows with
 * saved content on the IO thread, groups and counts them, and posts the result to the main
 * handler. The list is swapped only when a signature of the groups changes. Menus act on the queue
 * or content store, then clear signature and call refresh so the next pass redraws.
 */
package me.zaza.reader;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class DownloadsUi {
  /**
   * Single thread, so list loads run one at a time in the order queued; the loading flag also
   * keeps at most one queued.
   */
  static final ExecutorService IO = Executors.newSingleThreadExecutor();
  /**
   * Separate single thread for cleanup, pruning and deletions, so file work never waits behind or
   * blocks a list load.
   */
  static final ExecutorService CLEAN = Executors.newSingleThreadExecutor();
  final MainActivity activity;
  final LibraryUi ui;
  final LocalState db;
  ListView list;
  BaseAdapter adapter;
  TextView summary, empty;
  ProgressBar totalBar;
  LinearLayout page;
  /**
   * loading is true from queuing a load until its result is posted back; dragging is true while
   * the list scrolls. Either one makes refresh return at once.
   */
  boolean loading, dragging;
  final Set<String> expanded = new HashSet<>();
  /**
   * Per-work count of chapter rows shown in an expanded card; card() defaults to 30.
   */
  final Map<String, Integer> limits = new HashMap<>();
  /**
   * Backs the adapter; it is replaced only on the main thread inside refresh's posted block.
   */
  final List<Group> groups = new ArrayList<>();
  /**
   * filter holds the selected spinner label. signature is the text of the last applied group list,
   * and clearing it forces the next refresh to rebuild the list.
   */
  String filter = "Все", signature = "";

  DownloadsUi(MainActivity activity) {
    this.activity = activity;
    this.ui = activity.library;
    this.db = new LocalState(activity);
  }

  /**
   * Builds the header, then moves it out of its scroll container so the list below can take the
   * remaining height and scroll itself.
   */
  void show() {
    LinearLayout root = ui.screen("Загрузки", "");
    activity.selectTab("Загрузки");

    summary = ui.text("Подготовка списка…", 14, 0xffb5ef86);
    root.addView(summary);

    totalBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    totalBar.setMax(100);
    root.addView(totalBar);

    LinearLayout buttons=new LinearLayout(activity);
    root.addView(buttons);
    // An empty work key makes control act on the whole queue rather than one work, as the global
    // cancel does.
    small(buttons,"Пауза",()->control("" ,"pause"));
    small(buttons,"Продолжить",()->control("" ,"resume"));
    small(buttons,"Повторить ошибки",()->control("" ,"retry"));

    Spinner spinner = new Spinner(activity);
    String[] names={"Все","Скачиваются","Ожидают","Ошибки","Готово"};
    spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, names));
    root.addView(spinner);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
      // list is assigned later in show(), so the null check skips scrolling and refresh if
      // selection fires before that. The signature also changes anyway, because it starts with the
      // filter name.
      public void onItemSelected(AdapterView<?> a,View v,int i,long id){filter=names[i];signature="";if(list!=null){list.setSelection(0);refresh();}}
      public void onNothingSelected(AdapterView<?> a){}
    });

    ui.action(root, "Управление очередью и очистка",this::globalMenu);
    ui.action(root, "Настройки скачивания",()->new SettingsUi(activity,this::show).downloads());

    ((ScrollView)root.getParent()).removeView(root);
    // The root is detached from the ScrollView that ui.screen created, since a view can have only
    // one parent before it is added to page.
    activity.content.removeAllViews();
    page = new LinearLayout(activity);
    page.setOrientation(LinearLayout.VERTICAL);
    page.addView(root, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
    activity.content.addView(page);

    list = new ListView(activity);
    list.setFastScrollEnabled(true);
    list.setDividerHeight(ui.dp(10));
    list.setDivider(new ColorDrawable(0xff151b29));
    list.setPadding(ui.dp(18),0,ui.dp(18),0);
    // Height 0 with weight 1 lets the list fill whatever space the header leaves.
    page.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
    adapter = new BaseAdapter(){
      public int getCount(){return groups.size();}
      public Object getItem(int p){return groups.get(p);}
      // Ids are hashes of the work key; hasStableIds is false, so collisions only cost redraws.
      public long getItemId(int p){return groups.get(p).work.hashCode();}
      public View getView(int p,View v,ViewGroup g){return card(groups.get(p), v);} public boolean hasStableIds(){return false;}
    };
    list.setAdapter(adapter);
    empty=ui.text("В этом разделе загрузок нет",15,0xff9baec7); empty.setPadding(ui.dp(18),ui.dp(20),ui.dp(18),ui.dp(20)); page.addView(empty); list.setEmptyView(empty);
    // Blocks list rebuilds mid-scroll, so rows don't jump under the finger.
    list.setOnScrollListener(new AbsListView.OnScrollListener(){public void onScroll(AbsListView v,int f,int c,int t){}public void onScrollStateChanged(AbsListView v,int state){dragging=state!=SCROLL_STATE_IDLE;}});
    // One pass of maintenance and pruning against the saved content on open, then a refresh once
    // it finishes.
    CLEAN.execute(()-> {
      DownloadMaintenance.cleanup(activity,false);
      DownloadQueue.prune(activity,activity.contentStore.list());
      activity.handler.post(this::refresh);
    });

    // Re-polls every second while this page is still the one shown.
    View shown=page;
    // Calling show() again creates a new page, so an older tick sees page != shown and stops
    // instead of polling twice.
    Runnable tick=new Runnable(){public void run(){if(page!=shown||!shown.isAttachedToWindow())return; refresh(); activity.handler.postDelayed(this,1000);}};
    page.post(tick);
  }

  void small(LinearLayout row, String label, Runnable action){
    Button b=new Button(activity); b.setText(label); b.setAllCaps(false); b.setTextSize(12); b.setMinWidth(0); b.setPadding(0,0,0,0); b.setOnClickListener(v->action.run());
    row.addView(b,new LinearLayout.LayoutParams(0,ui.dp(46),1));
  }

  /**
   * Reads the queue and saved content off the main thread, builds groups for the current filter
   * and applies them on the main thread.
   */
  void refresh(){
    // The page and filter are captured so a result computed for a replaced page or an older filter
    // is dropped.
    if(loading||dragging||page==null||!page.isAttachedToWindow())return; loading=true; LinearLayout expected=page; String wanted=filter;
    IO.execute(()-> {
      // Any failure only clears loading, leaving the summary and list as they were until the next
      // tick tries again.
      try{
        List<JSONObject> rows=DownloadQueue.rows(activity);
        List<JSONObject> content=activity.contentStore.list();
        Map<String,JSONObject> byContent=new HashMap<>();
        Map<String,JSONObject> byUrl=new HashMap<>();
        // Content with an empty key can't be matched to queue rows, so it is left out of the
        // lookup.
        for(JSONObject c:content){String key=LibraryUi.contentKey(c); if(!key.isEmpty()) byContent.put(key,c);} 
        // Work records keyed by their url give each group its title and cover info.
        for(JSONObject w:db.all("work:")) byUrl.put(w.optString("url"),w);
        Set<String> keys=new HashSet<>();
        for(JSONObject r:rows){String key=LibraryUi.contentKey(r); if(!key.isEmpty()) keys.add(key);} 
        // Saved chapters without a queue row are listed as finished entries.
        for(JSONObject c:content) {
          // keys.add is false for chapters already queued and for repeated saved entries, so each
          // key gets at most one synthetic row.
          String key=LibraryUi.contentKey(c); if(key.isEmpty()||!keys.add(key)) continue;
          rows.add(new JSONObject().put("url",c.optString("url")).put("title",c.optString("title","Глава")).put("workTitle",c.optString("workTitle","")).put("work",activity.workOf(c)).put("workId",c.optString("workId")).put("sourceId",c.optString("sourceId")).put("sourceContentId",c.optString("sourceContentId")).put("contentId",c.optString("id")).put("contentKind",ContentDescriptor.from(c).kind.name()).put("state","done").put("created",c.optLong("savedAt")).put("synthetic",true));
        }
        // Oldest first, using detectedAt when created is missing. Synthetic rows carry savedAt as
        // created.
        rows.sort(Comparator.comparingLong(x->x.optLong("created",x.optLong("detectedAt"))));
        LinkedHashMap<String,Group> grouped=new LinkedHashMap<>(); int done=0,total=0,errors=0,waiting=0; long bytes=0;
        Set<String> incomplete=new HashSet<>();
        // Keys with any unfinished row; their done rows are skipped below.
        for(JSONObject r:rows)if(!r.optString("state").equals("done")){String k=LibraryUi.contentKey(r);if(!k.isEmpty())incomplete.add(k);} 
        Set<String> visible=new HashSet<>();
        for(JSONObject r:rows) {
          String key=LibraryUi.contentKey(r); JSONObject c=byContent.get(key);
          // A finished row is hidden while the chapter is queued again or its saved copy is gone.
          if(r.optString("state").equals("done") && (incomplete.contains(key) || c==null)) continue;
          // Only the first remaining row per key is kept. Rows with an empty key are never
          // deduplicated.
          if(!key.isEmpty()&&!visible.add(key)) continue;
          // Totals count every visible row before the filter check, so the summary always
          // describes the whole queue. For example, 10 done of 40 shows 25%.
          total++; if(r.optString("state").equals("done")){done++; if(c!=null)bytes+=c.optLong("bytes");}
          if(r.optString("state").equals("error"))errors++; if(Arrays.asList("waiting","network","paused","retry").contains(r.optString("state")))waiting++;
          if(!matchesFor(r,wanted))continue;
          String work=DownloadQueue.workKey(r); if(work.isEmpty()&&c!=null)work=activity.workOf(c);
          // Title precedence is the work record's title, then the row's workTitle, then the
          // content's, then the work key itself. Bytes are added only for done rows with a saved
          // copy.
          Group group=grouped.get(work); if(group==null){group=new Group(); group.work=work; group.info=byUrl.getOrDefault(work,new JSONObject()); String title=r.optString("workTitle"); if(title.isEmpty()&&c!=null)title=c.optString("workTitle"); if(title.isEmpty())title=work; group.title=group.info.optString("title",title); grouped.put(work,group);} group.rows.add(r); if(c!=null&&"done".equals(r.optString("state")))group.bytes+=c.optLong("bytes"); }
        String status="Готово "+done+" из "+total+" глав"+(total>0?" · "+(done*100L/total)+"%":"")+"\nОжидают: "+waiting+" · ошибок: "+errors+" · сохранено "+Formatter.formatFileSize(activity,bytes);
        long rate=DownloadMeter.rate(); if(rate>0)status+="\n"+Formatter.formatFileSize(activity,rate)+"/с";
        String finalStatus=total==0?"Загрузок нет. Выберите главы в библиотеке.":status;
        // The signature is built from the filter, each group's title and its rows' JSON text, so
        // any state or progress change alters it.
        int progress=total==0?0:(int)(done*100L/total); StringBuilder sb=new StringBuilder(wanted); for(Group x:grouped.values())sb.append(x.title).append(x.rows);
        String newSignature=sb.toString();
        // The summary and bar always update, but the list is rebuilt only when not dragging and
        // the signature differs. Scroll position is kept by finding the previously first visible
        // work and restoring its pixel offset.
        activity.handler.post(()-> {loading=false; if(page!=expected||!expected.isAttachedToWindow()||!wanted.equals(filter))return; summary.setText(finalStatus); totalBar.setProgress(progress); if(dragging||newSignature.equals(signature))return; String anchor=list.getFirstVisiblePosition()<groups.size()?groups.get(list.getFirstVisiblePosition()).work:""; int offset=list.getChildCount()>0?list.getChildAt(0).getTop():0; groups.clear(); groups.addAll(grouped.values()); signature=newSignature; adapter.notifyDataSetChanged(); for(int i=0;i<groups.size();i++)if(groups.get(i).work.equals(anchor)){list.setSelectionFromTop(i,offset);break;}});
      }catch(Exception e){activity.handler.post(()->loading=false);}
    });
  }

  /**
   * Maps each filter label to the row states it shows; any other label matches nothing.
   */
  boolean matchesFor(JSONObject item,String wanted){String s=item.optString("state");return wanted.equals("Все")||wanted.equals("Скачиваются")&&Arrays.asList("running","verifying").contains(s)||wanted.equals("Ожидают")&&Arrays.asList("waiting","network","paused","retry").contains(s)||wanted.equals("Ошибки")&&s.equals("error")||wanted.equals("Готово")&&s.equals("done");}

  View card(Group group, View old) {
    // A recycled card is emptied and rebuilt from scratch, so no child state carries over between
    // groups.
    LinearLayout card = old instanceof LinearLayout ? (LinearLayout)old : new LinearLayout(activity); card.removeAllViews(); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(ui.dp(12),ui.dp(10),ui.dp(12),ui.dp(10)); card.setBackground(ui.surface(0xff202b3e,12));
    LinearLayout header = new LinearLayout(activity); card.addView(header);
    ImageView cover = new ImageView(activity); cover.setContentDescription("Обложка: "+group.title); cover.setScaleType(ImageView.ScaleType.CENTER_CROP); header.addView(cover,new LinearLayout.LayoutParams(ui.dp(44),ui.dp(64)));
    // The work info is copied so that setting url does not alter group.info. Any error just leaves
    // the cover blank.
    try{JSONObject workCover=new JSONObject(group.info.toString()); workCover.put("url",group.work); CoverLoader.load(activity,cover,workCover);}catch(Exception ignored){}
    TextView title = ui.text(group.title, 17, 0xffedf5ff); title.setPadding(ui.dp(10),0,0,0); header.addView(title,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); title.setOnClickListener(v->toggle(group.work));
    Button actions=new Button(activity); actions.setText("⋮"); actions.setContentDescription("Действия: "+group.title); actions.setMinWidth(0); header.addView(actions,new LinearLayout.LayoutParams(ui.dp(44),ui.dp(48))); actions.setOnClickListener(v->workMenu(group));
    // pageProgress comes from the last running row in the group.
    int doneRows=0; String pageProgress=""; for(JSONObject r:group.rows){if(r.optString("state").equals("done"))doneRows++; if(r.optString("state").equals("running"))pageProgress=" · страницы "+r.optString("progress","получение списка");}
    ui.label(card,"Готово: "+doneRows+" / "+group.rows.size()+(group.bytes>0?" · "+Formatter.formatFileSize(activity,group.bytes):"")+pageProgress,13,0xffb5ef86);
    ProgressBar progress = new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal); progress.setMax(group.rows.size()); progress.setProgress(doneRows); card.addView(progress);
    ui.action(card,(expanded.contains(group.work)?"Свернуть":"Показать главы")+" · "+group.rows.size(),()->toggle(group.work)).setTextSize(13);
    if(expanded.contains(group.work)) {
      int limit=Math.min(limits.getOrDefault(group.work,30),group.rows.size());
      // Retry seconds round up and never go below 1. With retryAt 2500 ms ahead: (2500+999)/1000 =
      // 3. If it has passed: max(1, 0) = 1.
      for(int i=0;i<limit;i++){JSONObject r=group.rows.get(i); String text=r.optString("title","Глава")+" · "+DownloadQueue.status(r.optString("state")); if(r.optString("state").equals("running"))text+="\nСтраницы: "+r.optString("progress"); if(r.optString("state").equals("retry"))text+="\nЧерез "+Math.max(1,(Math.max(0,r.optLong("retryAt")-System.currentTimeMillis())+999)/1000)+" сек"; if(r.optString("state").equals("error"))text+="\n"+DownloadQueue.error(r.optString("error")); Button child=ui.action(card,text,()->openOrInfo(r)); child.setTextSize(13); child.setBackgroundTintList(ColorStateList.valueOf(0xff202b3e)); child.setOnLongClickListener(v->{chapterMenu(r);return true;});} 
      // limit is captured per card, so each tap shows 30 more rows: 30, 60, 90 and so on.
      if(limit<group.rows.size())ui.action(card,"Ещё 30 глав",()->{limits.put(group.work,limit+30);adapter.notifyDataSetChanged();});
    }
    return card;
  }

  /**
   * Looks up the saved copy by contentId first, then by url through the library.
   */
  JSONObject localFor(JSONObject item){ String id=item.optString("contentId"); JSONObject c=id.isEmpty()?null:activity.contentStore.find(id); return c==null?ui.find(item.optString("url")):c; }

  /**
   * Saved chapters open offline; otherwise a dialog shows the error text or the state's status.
   */
  void openOrInfo(JSONObject item){JSONObject c=localFor(item); if(c!=null)activity.openOffline(c); else new AlertDialog.Builder(activity).setTitle(item.optString("title")).setMessage(item.optString("state").equals("error")?DownloadQueue.error(item.optString("error")):DownloadQueue.status(item.optString("state"))).setPositiveButton("Закрыть",null).show();}

  void chapterMenu(JSONObject item) {
    JSONObject local=localFor(item); AlertDialog.Builder b=new AlertDialog.Builder(activity).setTitle(item.optString("title","Глава"));
    // Saved chapters offer open or delete. Unsaved ones offer a first action that depends on state
    // (retry on error, pause if active, else resume), plus promote and cancel, and then a forced
    // refresh.
    if(local!=null)b.setItems(new String[]{"Открыть","Удалить с устройства"},(d,w)->{if(w==0)activity.openOffline(local);else confirmDelete(local);});
    else{String state=item.optString("state"); String first=state.equals("error")?"Повторить":DownloadQueue.active(state)?"Приостановить":"Продолжить"; b.setItems(new String[]{first,"В начало очереди","Отменить"},(d,w)->{if(w==0)DownloadQueue.controlUrl(activity,item.optString("url"),state.equals("error")?"retry":DownloadQueue.active(state)?"pause":"resume");if(w==1)DownloadQueue.promote(activity,item.optString("url"));if(w==2)DownloadQueue.controlUrl(activity,item.optString("url"),"cancel");signature="";refresh();});}
    b.show();
  }
  /**
   * Deletion runs on CLEAN; the refresh is posted back to the main thread afterwards.
   */
  void confirmDelete(JSONObject item){new AlertDialog.Builder(activity).setTitle("Удалить скачанную главу?").setMessage("История чтения и позиция останутся.").setPositiveButton("Удалить",(d,w)->CLEAN.execute(()->{activity.contentStore.delete(item);activity.handler.post(()->{signature="";refresh();});})).setNegativeButton("Отмена",null).show();}

  void workMenu(Group group) {
    new AlertDialog.Builder(activity).setTitle(group.title).setItems(new String[]{"Приостановить","Продолжить","Повторить ошибки","Отменить незавершённые","Удалить скачанные главы"},(d,w)->{
      // Items 0–2 map to pause, resume and retry; item 3 asks before cancelling; item 4 deletes
      // saved chapters.
      if(w<3)control(group.work,new String[]{"pause","resume","retry"}[w]); else if(w==3)new AlertDialog.Builder(activity).setTitle("Отменить загрузку?").setMessage("Скачанные главы останутся на устройстве.").setPositiveButton("Отменить загрузку",(x,y)->control(group.work,"cancel")).setNegativeButton("Назад",null).show(); else deleteWork(group);
    }).show();
  }
  /**
   * Removes every saved item whose work matches the group, including chapters hidden by the
   * current filter.
   */
  void deleteWork(Group group){new AlertDialog.Builder(activity).setTitle("Удалить скачанные главы?").setMessage("Будут удалены только локальные файлы «"+group.title+"». История чтения сохранится.").setPositiveButton("Удалить",(d,w)->CLEAN.execute(()->{for(JSONObject c:activity.contentStore.list())if(group.work.equals(activity.workOf(c)))activity.contentStore.delete(c);activity.handler.post(()->{signature="";refresh();});})).setNegativeButton("Отмена",null).show();}

  void globalMenu(){new AlertDialog.Builder(activity).setTitle("Управление загрузками").setItems(new String[]{"Отменить все незавершённые","Очистить временные файлы и старые записи"},(d,w)->{if(w==0)new AlertDialog.Builder(activity).setTitle("Отменить всю очередь?").setMessage("Уже скачанные главы останутся.").setPositiveButton("Отменить очередь",(x,y)->control("","cancel")).setNegativeButton("Назад",null).show(); else cleanup();}).show();}
  /**
   * Unlike the pass in show(), this runs cleanup with true and reports the counts and bytes it
   * returns.
   */
  void cleanup(){CLEAN.execute(()-> {DownloadMaintenance.Result r=DownloadMaintenance.cleanup(activity,true); activity.handler.post(()->{activity.toast("Очистка: "+r.partials+" временных загрузок · "+r.records+" записей · "+Formatter.formatFileSize(activity,r.bytes));signature="";refresh();});});}
  /**
   * add returns false when the work is already expanded, so the same call collapses it.
   */
  void toggle(String work){ if(!expanded.add(work)) expanded.remove(work); adapter.notifyDataSetChanged(); }
  void control(String work,String action){DownloadQueue.control(activity,work,action);signature="";refresh();}

  /**
   * One card's data: the work key, display title, work record, bytes of saved done rows, and rows
   * in oldest-first order.
   */
  static final class Group {
    String work,title; JSONObject info; long bytes; List<JSONObject> rows=new ArrayList<>();
  }
}
