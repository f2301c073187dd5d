/*
 * Runs the one-time move of data from the older installation into this one. It finishes at once
 * unless it runs in the canonical package. If the move is already marked complete, it goes
 * straight to the main screen; otherwise it asks the older installation's provider for a status
 * row. A ready status starts the restore automatically. The bundle is read, restored and marked
 * complete on one background thread, and results return through runOnUiThread after an isDestroyed
 * check. A user with nothing to move can confirm a fresh install instead.
 */
package me.zaza.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Moves data from the legacy package installation into this one. */
public final class PackageMigrationActivity extends Activity {
    /**
     * The single-thread executor runs the status check and the restore one after the other.
     * running is volatile because the failure path clears it on the worker thread while the UI
     * thread reads it.
     */
    private final ExecutorService worker=Executors.newSingleThreadExecutor(); private LinearLayout root; private TextView title,status; private Button primary,secondary; private volatile boolean running;
    @Override public void onCreate(Bundle saved){super.onCreate(saved); if(!PackageMigration.canonical(this)){finish();return;} build(); if(PackageMigration.complete(this))openMain(false); else checkLegacy();}
    private String t(String russian){return Localization.text(this,russian);}
    private void build(){root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setGravity(Gravity.CENTER);root.setPadding(dp(28),dp(40),dp(28),dp(40));root.setBackgroundColor(0xff151b29);title=text("Переход в Skazka Hub",24,0xffedf5ff);status=text("Проверка старой установки…",16,0xff9baec7);primary=button("Перенести данные");secondary=button("Новая установка");root.addView(title);root.addView(status);root.addView(primary);root.addView(secondary);setContentView(root);primary.setEnabled(false);secondary.setVisibility(View.GONE);}    private TextView text(String value,int sp,int color){TextView v=new TextView(this);v.setText(t(value));v.setTextSize(sp);v.setTextColor(color);v.setGravity(Gravity.CENTER);v.setPadding(0,dp(8),0,dp(18));return v;}
    /**
     * The shared listener picks its action by comparing the button with primary. Later states
     * replace primary's listener entirely.
     */
    private Button button(String value){Button b=new Button(this);b.setText(t(value));b.setAllCaps(false);b.setOnClickListener(v->{if(b==primary)startMigration();else confirmFresh();});return b;}
    /**
     * Columns are read by index in the projection's order: 0 is ready, 1 is versionName, 3 is
     * records and 4 is content. Any exception, such as a missing provider or a refused permission,
     * shows the not-found text, a retry action and the fresh-install button. When ready, the
     * restore starts by itself after 300 ms.
     */
    private void checkLegacy(){worker.execute(()->{String message;boolean ready=false;try(Cursor c=getContentResolver().query(Uri.parse("content://me.zaza.reader.migration/status"),new String[]{"ready","versionName","versionCode","records","content"},null,null,null)){if(c!=null&&c.moveToFirst()&&c.getInt(0)==1){ready=true;message=t("Найдена переходная версия")+" "+c.getString(1)+".\n"+t("Локальных записей:")+" "+c.getInt(3)+t(" · сохранённого контента:")+" "+c.getInt(4)+".\n\n"+t("Старая установка останется на месте до проверки переноса.");}else message=t("Старая установка не предоставила данные для переноса.");}catch(Exception error){message=t("Переходная старая установка не найдена. Если это обновление, сначала установите последний legacy APK. Для нового пользователя можно начать с чистой библиотеки.");}String text=message;boolean found=ready;runOnUiThread(()->{if(isDestroyed())return;status.setText(text);primary.setEnabled(true);primary.setText(t(found?"Перенести всё":"Повторить проверку"));primary.setOnClickListener(v->{if(found)startMigration();else checkLegacy();});secondary.setVisibility(found?View.GONE:View.VISIBLE);if(found)primary.postDelayed(this::startMigration,300);});});}
    /**
     * The running guard drops a second start, for example a tap that races the delayed auto-start.
     * A null stream is turned into an exception, so it follows the same error path as a failed
     * restore.
     */
    private void startMigration(){if(running)return;running=true;primary.setEnabled(false);secondary.setVisibility(View.GONE);status.setText(t("Переносим библиотеку, прогресс, настройки и скачанный контент…")+"\n"+t("Не закрывайте приложение."));worker.execute(()->{try(InputStream input=getContentResolver().openInputStream(Uri.parse("content://me.zaza.reader.migration/bundle"))){if(input==null)throw new IllegalStateException("migration bundle unavailable");PackageMigrationArchive.Result result=PackageMigrationArchive.restore(this,input);PackageMigration.markComplete(this,result);PackageMigration.clearError(this);runOnUiThread(()->success(result));}catch(Exception error){PackageMigration.markError(this,error.getMessage());running=false;runOnUiThread(()->failure(error));}});}
    /**
     * The regrant note appears only when the archive reports that earlier external folder grants
     * must be given again.
     */
    private void success(PackageMigrationArchive.Result result){if(isDestroyed())return;running=false;String regrant=result.needsStorageRegrant?"\n\n"+t("Выбранные ранее внешние папки требуют повторного разрешения Android. Сам скачанный контент уже перенесён во внутреннее хранилище и не потерян."):"";status.setText(t("Перенос завершён.")+"\n"+t("Записей:")+" "+result.records+" · IMAGE: "+result.imageChapters+" · TEXT: "+result.textChapters+" · MIXED: "+result.mixedChapters+"."+regrant+"\n\n"+t("Старое приложение пока не удаляйте до быстрой проверки новой библиотеки."));primary.setText(t("Открыть Skazka Hub"));primary.setEnabled(true);primary.setOnClickListener(v->openMain(true));}
    /**
     * The exception text is shown only when the effective language is not English. A null message
     * or English shows a generic retry line.
     */
    private void failure(Exception error){if(isDestroyed())return;String detail=error.getMessage();status.setText(t("Перенос не завершён. Старая установка и её данные не изменены.")+"\n\n"+(detail==null?t("Повторите попытку."):("en".equals(Localization.effectiveLanguage(this))?t("Повторите попытку."):detail)));primary.setText(t("Повторить перенос"));primary.setEnabled(true);primary.setOnClickListener(v->startMigration());secondary.setVisibility(View.GONE);}
    /**
     * commit writes synchronously, so the completion and freshInstall flags are stored before the
     * main screen opens. On the next launch, onCreate then skips the migration screen.
     */
    private void confirmFresh(){new AlertDialog.Builder(this).setTitle(t("Начать без старых данных?")).setMessage(t("Используйте это только для действительно новой установки. Старая библиотека автоматически не удаляется.")).setPositiveButton(t("Новая установка"),(d,w)->{PackageMigration.prefs(this).edit().putBoolean("complete",true).putBoolean("freshInstall",true).putLong("completedAt",System.currentTimeMillis()).commit();openMain(false);}).setNegativeButton(t("Отмена"),null).show();}
    /**
     * NEW_TASK with CLEAR_TOP starts the main screen and finishes this one. The extra is added
     * only after an actual migration, not after a fresh install or a repeat launch.
     */
    private void openMain(boolean justMigrated){Intent intent=new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);if(justMigrated)intent.putExtra("packageMigrationComplete",true);startActivity(intent);finish();}
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 28 dp at density 2.625 is 73.5,
     * which becomes 74.
     */
    private int dp(int value){return (int)(value*getResources().getDisplayMetrics().density+.5f);}
    /**
     * shutdownNow interrupts pending work. Any UI callback that still arrives returns early
     * because of its isDestroyed check.
     */
    @Override protected void onDestroy(){worker.shutdownNow();super.onDestroy();}
}
