/*
 * Installs, checks and updates content releases. Each release is a catalog whose payload is
 * verified with an RSA signature, then decrypted and inflated by parseCatalog. Its objects are
 * hash-named .nsp files, either shipped in the app assets or downloaded into objectsDir, and they
 * are checked against their size and SHA-256. Construction picks the newest valid catalog from the
 * assets, active.json and pending.json. checkForUpdates hands a CheckTask to a single-thread
 * executor. downloadRelease fetches the latest catalog, downloads the missing objects in parallel,
 * then writes pending.json or active.json. Every visible change goes through publishState, which
 * stores a JSON snapshot in state and notifies the listener.
 */
package app.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import com.ninjasnap.game.GameApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ContentUtils;
import profileinstaller.ProfileDownloader;

public final class ContentManager implements AutoCloseable {
  /**
   * Pack names that selectLanguage accepts and refreshPackStatus reports. Entries tagged "core",
   * or with no packs at all, are required regardless of this list.
   */
  public static final List languages = Arrays.asList("pt-BR","en","es-419","ja");
  /**
   * Symmetric key that ContentUtils.decrypt uses for both catalog payloads and content objects.
   */
  public final byte[] KEY;
  /**
   * X.509-encoded RSA public key that parseCatalog uses to check every catalog signature.
   */
  public final byte[] PUB;
  public final Context context; public final SharedPreferences preferences;
  public final File contentDir;
  public final File objectsDir; public final ProfileDownloader downloader;
  /**
   * Only one CheckTask runs at a time. cancelExecutor runs cancelAll on its own thread, so
   * cancelCheck returns without waiting for connections to close.
   */
  public final ExecutorService checkExecutor=Executors.newSingleThreadExecutor();
  public final ExecutorService cancelExecutor=Executors.newSingleThreadExecutor();
  /**
   * obsoleteCatalogs holds catalogs replaced by applyPending, so removeStaleObjects keeps their
   * objects until the list is cleared. bundledCatalog stays the asset catalog even after
   * activeCatalog is replaced.
   */
  public final ArrayList obsoleteCatalogs; public final JSONObject bundledCatalog;
  public volatile JSONObject activeCatalog,pendingCatalog;
  /**
   * upcomingCatalog is a newer saved revision that may still be incomplete. release is the last
   * catalog fetched from the server. Both are read by removeStaleObjects so their objects are not
   * pruned.
   */
  public JSONObject upcomingCatalog,release;
  /**
   * Hashes of objects shipped in the assets. These count as present without a file in objectsDir,
   * and readObject opens them from the assets.
   */
  public final HashSet installedHashes=new HashSet(); public final ContentListener listener;
  /**
   * state holds the last published snapshot. downloadRelease reuses its downloaded and total
   * values when a run fails.
   */
  public volatile JSONObject state=new JSONObject(),packStatus=new JSONObject();
  public volatile HashSet enabledLanguages; public volatile boolean configured,playable,checking,closed,active;
  /**
   * Time of the last started check, used for the five-minute throttle in checkForUpdates.
   */
  public long lastCheckTime;
  /**
   * Highest revision fetched from the server. publishState reports it as nextRevision when nothing
   * is pending.
   */
  public volatile long latestRevision;
  /**
   * The running check. finishCheck ignores any task that is not this one.
   */
  public CheckTask checkTask;

  public ContentManager(GameApplication application,ContentListener contentListener)throws IOException,InvalidAlgorithmParameterException,InvalidKeyException,NoSuchAlgorithmException,SignatureException,InvalidKeySpecException,BadPaddingException,IllegalBlockSizeException,NoSuchPaddingException,JSONException{
    // the content key is stored as two halves that are combined here
    byte[] keyPart=new byte[32];
    byte[] keyMask=new byte[32];
    for(int i=0;i<32;i++)keyPart[i]^=keyMask[i];
    KEY=keyPart;
    PUB=Base64.decode("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAvib1sVAfh6Z61gEfrgMlZ8yZazwwz/IAdprDaohK9S69XeWXVdvTpTw4dui4J1+TYwiAhL9Tq9S3egAXnIjbZHZ1udb21BiepuuFvJSl/mVl7MXPZilFNUnJhx8pwwP30NOSEyCknNWsJ4UvzAZ92QZ1mCkAONl2FP8YJNMwC3WBz8Zo4D77sEu216AoP+Qp1iUW1qEHElPweL2Jw1ySb20OWysFI4HoNb5Og5+rM1sVHfJoOqqt0h61SqzUJrlxHINPiSQ1xcfovsYW8P+HoCTHx7P8i7WeldA11lGfq/pOhkX/7gSKm+id1okWJuZpbaDIlGI3stHwMohAlgMHse3EgKGv5DEC34GcWSsEtXvHtWdjv4R/qKBIxEiHeMHwOzBaJWMX0Rh7eQ6YTT3QGBi+UQaLif1cwhJ6k7nvekw1fwnOBxBXS2qrbrgrzxMqZJwIF4lFjkQkBhoO7rYhyhoLeFgi8rBSCGD2hZRatRPYk5il2n3pjfXFFM1SLa8XAgMBAAE=",0);
    downloader=new ProfileDownloader(1);
    obsoleteCatalogs=new ArrayList();
    // The default language set is {"pt-BR"}. The set from preferences is copied so later changes
    // never touch the instance that SharedPreferences returned.
    context=application.getApplicationContext();listener=contentListener;preferences=application.getSharedPreferences("content-install",0);enabledLanguages=new HashSet(preferences.getStringSet("languages",Collections.singleton("pt-BR")));configured=preferences.getBoolean("configured",false);
    contentDir=new File(application.getNoBackupFilesDir(),"installed-content");objectsDir=new File(contentDir,"objects");
    // Fails construction when the object store cannot be created, instead of failing later on each
    // download.
    if(!objectsDir.isDirectory()&&!objectsDir.mkdirs())throw new IOException("Cannot create content storage");
    // The bundled catalog goes through the same signature and format checks as downloaded ones. It
    // is capped at 16 MiB (16<<20 = 16,777,216 bytes).
    byte[] catalogData;try(InputStream assetStream=application.getAssets().open("content/catalog.json")){catalogData=readLimited(assetStream,16<<20);}activeCatalog=parseCatalog(catalogData); bundledCatalog=activeCatalog;
    String[] assets=application.getAssets().list("content/objects");
    // Only names of exactly 64 lowercase hex characters plus ".nsp" count. The stored hash is
    // those 64 characters, and any other asset is ignored.
    if(assets!=null)for(String asset:assets)if(asset.matches("[a-f0-9]{64}\\.nsp"))installedHashes.add(asset.substring(0,64));
    JSONObject saved=readCatalog("active.json");
    // readCatalog returns null for a missing or invalid file. A saved catalog wins on an equal
    // revision, so a same-revision update written by downloadRelease survives restarts.
    if(saved!=null&&saved.getLong("revision")>=activeCatalog.getLong("revision"))activeCatalog=saved;
    playable=hasAllObjects(activeCatalog);
    // configured is latched to true and persisted once content is playable, so later starts report
    // "offline" rather than "choose".
    if(playable&&!configured){configured=true;preferences.edit().putBoolean("configured",true).apply();}
    pendingCatalog=readCatalog("pending.json");
    // upcomingCatalog keeps any newer pending catalog, even an incomplete one. pendingCatalog is
    // kept only if it is also complete. For example, with active at 5 and pending at 7 but objects
    // missing, upcoming is 7 and pending is null.
    upcomingCatalog=pendingCatalog!=null&&pendingCatalog.getLong("revision")>activeCatalog.getLong("revision")?pendingCatalog:null;
    if(pendingCatalog==null||pendingCatalog.getLong("revision")<=activeCatalog.getLong("revision")||!hasAllObjects(pendingCatalog))pendingCatalog=null;
    refreshPackStatus();
    // applyPending promotes the complete newer catalog and publishes "installed". If it fails,
    // pendingCatalog stays set and the state below becomes "ready".
    if(pendingCatalog!=null)applyPending();
    // At startup the replaced catalog's objects are not kept, so clearing the list before pruning
    // lets removeStaleObjects delete them.
    obsoleteCatalogs.clear();
    removeStaleObjects();
    publishState(pendingCatalog!=null?"ready":playable?"installed":configured?"offline":"choose",0,0);
  }

  /**
   * Plain-text UTF-8 response with Cache-Control: no-store, so the WebView does not cache status
   * replies.
   */
  public static WebResourceResponse textResponse(int status,String value){return new WebResourceResponse("text/plain","UTF-8",status,value,Collections.singletonMap("Cache-Control","no-store"),new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8)));}
  /**
   * Raw deflate (nowrap = true), with no zlib header expected. The Inflater is ended in finally to
   * free its native memory even when readLimited throws.
   */
  public static byte[] inflate(byte[] data,int limit)throws IOException{Inflater z=new Inflater(true);try(InputStream in=new InflaterInputStream(new ByteArrayInputStream(data),z)){return readLimited(in,limit);}finally{z.end();}}
  /**
   * Checks the limit before each write, so a stream longer than limit fails as soon as the next
   * chunk would pass it. For example, with a limit of 40,000, the second 32 KiB read takes the
   * total to 65,536 and throws.
   */
  public static byte[] readLimited(InputStream in,int limit)throws IOException{ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] b=new byte[32<<10];int n;while((n=in.read(b))!=-1){if(out.size()+n>limit)throw new IOException("Content size limit");out.write(b,0,n);}return out.toByteArray();}

  /**
   * Rereads pending.json from disk instead of reusing pendingCatalog, so active.json receives the
   * exact signed envelope bytes. The signature check then runs again. Any exception returns false
   * and leaves the state unchanged.
   */
  public final synchronized boolean applyPending(){
    if(pendingCatalog==null)return false;
    try{
      if(!hasAllObjects(pendingCatalog))return false;
      byte[] data;try(InputStream in=new AtomicFile(new File(contentDir,"pending.json")).openRead()){data=readLimited(in,16<<20);}JSONObject catalog=parseCatalog(data);
      if(catalog.getLong("revision")<activeCatalog.getLong("revision"))return false;
      // active.json is written before the in-memory swap and pending.json is deleted last. If the
      // process stops between them, the next start reads a pending revision that is not newer than
      // active and discards it. The old catalog goes to obsoleteCatalogs so its objects survive
      // pruning.
      writeFile("active.json",data);obsoleteCatalogs.add(activeCatalog);activeCatalog=catalog;pendingCatalog=upcomingCatalog=null;release=null;playable=true;refreshPackStatus();new AtomicFile(new File(contentDir,"pending.json")).delete();publishState("installed",0,0);return true;
    }catch(Exception e){return false;}
  }
  /**
   * Only the file length is compared, not the hash. An asset object counts as present whatever the
   * file state.
   */
  public final boolean isObjectPresent(JSONObject entry){String hash=entry.optString("hash");return installedHashes.contains(hash)||new File(objectsDir,entry.optString("hash")+".nsp").length()==entry.optLong("size");}
  /**
   * Returns without starting when closed, already checking or not configured. It also returns when
   * the last check was under 300,000 ms (five minutes) ago, unless force is set. If the executor
   * rejects the task after close, the connections are marked paused and finishCheck runs at once,
   * so checking does not stay true.
   */
  public final synchronized void checkForUpdates(String baseUrl,boolean force){if(closed||checking||!configured||!force&&System.currentTimeMillis()-lastCheckTime<300000)return;checking=true;lastCheckTime=System.currentTimeMillis();PausableConnections checkState=new PausableConnections(1);CheckTask task=new CheckTask(checkState,this,baseUrl);checkTask=task;if(listener!=null&&!closed){try{listener.onCheckingChanged(true);}catch(RuntimeException ignored){}}publishState("checking",0,0);try{checkExecutor.execute(task);}catch(RejectedExecutionException ignored){((PausableConnections)checkState.connections).paused=true;finishCheck(task);}}
  /**
   * Languages are only ever added, never removed. A new set is built and then assigned, so readers
   * of the volatile field never see it half-changed. The forced check then downloads the added
   * packs.
   */
  public final synchronized void selectLanguage(String baseUrl,String language){if(checking||!languages.contains(language)||!playable)return;HashSet next=new HashSet(enabledLanguages);next.add(language);enabledLanguages=next;preferences.edit().putStringSet("languages",next).apply();checkForUpdates(baseUrl,true);}

  /**
   * The read is capped at 64 MiB + 1024 bytes (67,109,888). The encrypted bytes must match the
   * catalog size and SHA-256 before decryption. The decoded length is checked for both encodings,
   * and a deflate entry is also capped at decodedSize while inflating.
   */
  public final byte[] readObject(JSONObject entry)throws IOException,InvalidAlgorithmParameterException,InvalidKeyException,NoSuchAlgorithmException,BadPaddingException,IllegalBlockSizeException,NoSuchPaddingException,JSONException{String hash=entry.getString("hash");byte[] encrypted;try(InputStream in=installedHashes.contains(hash)?context.getAssets().open("content/objects/"+hash+".nsp"):new FileInputStream(new File(objectsDir,hash+".nsp"))){encrypted=readLimited(in,(64<<20)+1024);}if(encrypted.length!=entry.getLong("size")||!hash.equals(ContentUtils.sha256Hex(encrypted)))throw new SecurityException("Damaged content object");byte[] data=ContentUtils.decrypt(encrypted,KEY);if("deflate".equals(entry.getString("encoding")))data=inflate(data,entry.getInt("decodedSize"));if(data.length!=entry.getInt("decodedSize"))throw new SecurityException("Wrong decoded size");return data;}
  public final synchronized void finishCheck(CheckTask task){
    if(checkTask!=task)return;
    // a cancelled check that never reached its own end still has to report a final state
    if(((PausableConnections)task.state.connections).paused&&!task.state.paused)publishState(pendingCatalog==null?"offline":"ready",state.optLong("downloaded"),state.optLong("total"));
    checking=false;checkTask=null;
    // Once closed, listener callbacks are skipped. Exceptions thrown by the listener are swallowed
    // so checking is still reset.
    if(listener!=null&&!closed){try{listener.onCheckingChanged(false);}catch(RuntimeException ignored){}}
  }
  /**
   * Returns null for a missing file, a file over 16 MiB, a bad signature or malformed JSON, so
   * callers only see verified catalogs.
   */
  public final JSONObject readCatalog(String name){try(InputStream in=new AtomicFile(new File(contentDir,name)).openRead()){return parseCatalog(readLimited(in,16<<20));}catch(Exception ignored){return null;}}
  /**
   * The paused flag makes repeated calls do nothing. cancel(true) interrupts the task thread, and
   * cancelAll runs on cancelExecutor so this synchronized method does not block on network
   * teardown.
   */
  public final synchronized void cancelCheck(){CheckTask task=checkTask;if(task!=null&&!((PausableConnections)task.state.connections).paused){((PausableConnections)task.state.connections).paused=true;task.cancel(true);PausableConnections control=(PausableConnections)task.state.connections;cancelExecutor.execute(control::cancelAll);}}
  /**
   * cancelCheck runs before closed is set, so cancellation goes through its normal path. The final
   * finishCheck then skips the listener because closed is already true.
   */
  @Override public final synchronized void close(){if(closed)return;cancelCheck();closed=true;checkExecutor.shutdownNow();cancelExecutor.shutdown();CheckTask task=checkTask;if(task!=null&&!task.done)finishCheck(task);}
  public final synchronized void removeStaleObjects(){
    try{
      // Keeps the objects of every catalog that may still be used: obsolete, active, pending,
      // upcoming and the last release. Null slots are skipped. Any exception skips pruning
      // entirely rather than deleting on partial data.
      if(activeCatalog==null||bundledCatalog==null||closed)return;ArrayList<JSONObject> catalogs=new ArrayList<>(obsoleteCatalogs);Collections.addAll(catalogs,activeCatalog,pendingCatalog,upcomingCatalog,release);ArrayList<HashSet<String>> hashes=new ArrayList<>();
      for(JSONObject catalog:catalogs){if(catalog==null)continue;JSONObject files=catalog.getJSONObject("files");HashSet<String> active=new HashSet<>();for(Iterator<String> it=files.keys();it.hasNext();)active.add(files.getJSONObject(it.next()).getString("hash"));hashes.add(active);}
      ContentUtils.pruneObjects(contentDir,ContentUtils.mergeHashes(installedHashes,hashes));
    }catch(Exception ignored){}
  }

  /**
   * Skips entries that are not required by the enabled languages. A file counts as present on a
   * matching length alone, while downloadRelease also checks the hash before skipping an existing
   * file.
   */
  public final boolean hasAllObjects(JSONObject catalog)throws JSONException{JSONObject files=catalog.getJSONObject("files");for(Iterator<String> it=files.keys();it.hasNext();){JSONObject entry=files.getJSONObject(it.next());if(!isRequiredFor(entry))continue;String hash=entry.getString("hash");if(!installedHashes.contains(hash)&&new File(objectsDir,hash+".nsp").length()!=entry.getLong("size"))return false;}return true;}
  public final void downloadRelease(String baseUrl,PausableConnections state){try{
    byte[] body=downloader.downloadCatalog(new URL(baseUrl+"/content/latest.json"),(PausableConnections)state.connections);JSONObject catalog=parseCatalog(body);((PausableConnections)state.connections).throwIfPaused();
    // An older revision is rejected as untrusted, but an equal revision is allowed, so objects for
    // newly enabled languages can be fetched.
    if(catalog.getLong("revision")<this.activeCatalog.getLong("revision"))throw new SecurityException("Older release rejected");latestRevision=catalog.getLong("revision");release=catalog;removeStaleObjects();
    // Same revision with everything present means there is nothing to download, so it only
    // refreshes the flags and publishes.
    if(catalog.getLong("revision")==this.activeCatalog.getLong("revision")&&hasAllObjects(catalog)){playable=true;refreshPackStatus();publishState(pendingCatalog==null?"installed":"ready",0,0);return;}
    JSONObject files=catalog.getJSONObject("files");LinkedHashMap<String,JSONObject> missing=new LinkedHashMap<>();long totalBytes=0,progressBytes=0;
    // Entries sharing a hash are counted once. A finished file of the right size is rehashed, and
    // one with a wrong hash is downloaded again. A .part file counts toward progress only if it is
    // not larger than the object.
    for(Iterator<String> it=files.keys();it.hasNext();){JSONObject entry=files.getJSONObject(it.next());if(!isRequiredFor(entry))continue;String hash=entry.getString("hash");if(installedHashes.contains(hash)||missing.containsKey(hash))continue;File finished=new File(objectsDir,hash+".nsp");if(finished.length()==entry.getLong("size")){try(InputStream in=new FileInputStream(finished)){if(hash.equals(ContentUtils.sha256Hex(readLimited(in,(64<<20)+1024))))continue;}}missing.put(hash,entry);totalBytes+=entry.getLong("size");long partial=new File(objectsDir,hash+".part").length();if(partial<=entry.getLong("size"))progressBytes+=partial;}
    // Needs the remaining bytes plus 32 MiB (33,554,432) of headroom. For example, 100 MiB total
    // with 40 MiB already partial needs 92 MiB free.
    long requiredSpace=totalBytes-progressBytes+33554432L;if(contentDir.getUsableSpace()<requiredSpace){publishState("space",0,totalBytes);return;}
    // A .part file larger than its object is recorded from 0, so its download restarts. The
    // recorded total is the starting progress.
    DownloadSession session=new DownloadSession(this,totalBytes,state);for(Map.Entry<String,JSONObject> entry:missing.entrySet()){long partial=new File(objectsDir,entry.getKey()+".part").length();if(partial>entry.getValue().getLong("size"))partial=0;session.progress.recordPosition(entry.getKey(),partial);}long reserved=session.progress.getTotal();publishState("downloading",reserved,totalBytes);
    ExecutorService pool=Executors.newFixedThreadPool(4);ExecutorCompletionService completion=new ExecutorCompletionService<>(pool);
    try{
      for(Map.Entry<String,JSONObject> entry:missing.entrySet())completion.submit(new DownloadTask(this,entry,baseUrl,session,state));
      // Pause is checked between completions. The first failure is rethrown as its own cause, and
      // the finally block then stops the remaining downloads.
      for(int left=missing.size();left>0;){((PausableConnections)state.connections).throwIfPaused();try{completion.take().get();left--;}catch(ExecutionException e){throw e.getCause() instanceof Exception?(Exception)e.getCause():new IOException("Download failed",e);}}
    }finally{session.stopped=true;pool.shutdownNow();boolean interrupted=Thread.interrupted();if(((PausableConnections)state.connections).paused)((PausableConnections)state.connections).cancelAll();while(!pool.isTerminated()){try{pool.awaitTermination(1,TimeUnit.SECONDS);}catch(InterruptedException e){((PausableConnections)state.connections).paused=true;((PausableConnections)state.connections).cancelAll();interrupted=true;}}if(interrupted)Thread.currentThread().interrupt();}
    ((PausableConnections)state.connections).throwIfPaused();publishState("downloading",totalBytes,totalBytes);if(!hasAllObjects(catalog))throw new IOException("Incomplete release");
    // A newer revision only becomes pending and waits for applyPending. A same-revision update is
    // written straight to active.json.
    if(catalog.getLong("revision")!=activeCatalog.getLong("revision")){writeFile("pending.json",body);upcomingCatalog=catalog;pendingCatalog=catalog;publishState("ready",totalBytes,totalBytes);return;}
    writeFile("active.json",body);playable=true;refreshPackStatus();publishState("installed",totalBytes,totalBytes);
  }catch(UnsupportedOperationException e){publishState("apk-required",0,0);}catch(SecurityException e){publishState("untrusted",0,0);}catch(Exception e){publishState(pendingCatalog==null?"offline":"ready",this.state.optLong("downloaded"),this.state.optLong("total"));}finally{state.paused=true;}}

  /**
   * For each language, sums the sizes of distinct hashes tagged with it. The language is
   * "installed" only if every one is present and the sum is over 0. A language with no entries
   * reports 0 bytes and false.
   */
  public final void refreshPackStatus(){try{JSONObject result=new JSONObject();JSONObject files=activeCatalog.getJSONObject("files");for(String language:(List<String>)languages){HashSet<String> seen=new HashSet<>();long bytes=0;boolean installed=true;for(Iterator<String> it=files.keys();it.hasNext();){JSONObject entry=files.getJSONObject(it.next());JSONArray packs=entry.optJSONArray("packs");boolean selected=false;if(packs!=null)for(int i=0;i<packs.length();i++)if(language.equals(packs.optString(i)))selected=true;if(selected&&seen.add(entry.getString("hash"))){bytes+=entry.getLong("size");if(!isObjectPresent(entry))installed=false;}}result.put(language,new JSONObject().put("bytes",bytes).put("installed",installed&&bytes>0));}packStatus=result;}catch(Exception ignored){}}
  /**
   * An entry with no packs array is always required. Otherwise it is required if one of its packs
   * is "core" or an enabled language.
   */
  public final boolean isRequiredFor(JSONObject entry){JSONArray packs=entry.optJSONArray("packs");if(packs==null)return true;for(int i=0;i<packs.length();i++)if("core".equals(packs.optString(i))||enabledLanguages.contains(packs.optString(i)))return true;return false;}
  /**
   * nextRevision is the pending revision, otherwise latestRevision when it is ahead of the active
   * one. Errors while building are ignored, so a partial snapshot is still published.
   */
  public final void publishState(String value,long downloaded,long total){JSONObject result=new JSONObject();try{result.put("state",value).put("revision",activeCatalog==null?0:activeCatalog.optLong("revision")).put("downloaded",downloaded).put("total",total).put("configured",configured).put("playable",playable).put("packs",packStatus);if(pendingCatalog!=null)result.put("nextRevision",pendingCatalog.getLong("revision"));else if(latestRevision>activeCatalog.optLong("revision"))result.put("nextRevision",latestRevision);}catch(Exception ignored){}state=result;if(listener!=null&&!closed){try{listener.onStateChanged(result);}catch(RuntimeException ignored){}}}
  public final JSONObject parseCatalog(byte[] data)throws IOException,InvalidAlgorithmParameterException,InvalidKeyException,NoSuchAlgorithmException,SignatureException,InvalidKeySpecException,BadPaddingException,IllegalBlockSizeException,NoSuchPaddingException,JSONException{
    JSONObject envelope=new JSONObject(new String(data,StandardCharsets.UTF_8));if(envelope.getInt("format")!=1)throw new SecurityException("Unknown catalog envelope");
    // The signature covers the encrypted payload bytes, so it is checked before anything is
    // decrypted.
    byte[] payload=Base64.decode(envelope.getString("payload"),Base64.DEFAULT),signature=Base64.decode(envelope.getString("signature"),Base64.DEFAULT);Signature verifier=Signature.getInstance("SHA256withRSA");verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(PUB)));verifier.update(payload);if(!verifier.verify(signature))throw new SecurityException("Untrusted content release");
    // Inflated output is capped at 32 MiB. A minShell above 9 throws
    // UnsupportedOperationException, which downloadRelease reports as "apk-required".
    JSONObject catalog=new JSONObject(new String(inflate(ContentUtils.decrypt(payload,KEY),32<<20),StandardCharsets.UTF_8));if(catalog.getInt("format")!=1||catalog.getInt("minShell")>9)throw new UnsupportedOperationException("APK update required");
    // At most 30,000 entries are allowed, and index.html must be present.
    JSONObject files=catalog.getJSONObject("files");if(files.length()>30000||!files.has("index.html"))throw new SecurityException("Invalid catalog");
    // Rejects names that are absolute or contain a backslash, "..", "?", "#" or NUL. The hash must
    // be 64 lowercase hex characters, size must be from 28 to 64 MiB + 1024, decodedSize from 0 to
    // 64 MiB, and encoding must be deflate or identity.
    for(Iterator<String> it=files.keys();it.hasNext();){String name=it.next();JSONObject entry=files.getJSONObject(name);if(name.startsWith("/")||name.contains("\\")||name.contains("..")||name.contains("?")||name.contains("#")||name.indexOf(0)>=0||!entry.getString("hash").matches("[a-f0-9]{64}")||entry.getLong("size")<28||entry.getLong("size")>(64<<20)+1024||entry.getLong("decodedSize")<0||entry.getLong("decodedSize")>64<<20||!Arrays.asList("deflate","identity").contains(entry.getString("encoding")))throw new SecurityException("Invalid content entry");}
    return catalog;
  }
  /**
   * AtomicFile replaces the file only when finishWrite succeeds. On an IOException, failWrite
   * discards the partial write, the previous contents stay, and the exception is rethrown.
   */
  public final void writeFile(String name,byte[] data)throws IOException{AtomicFile file=new AtomicFile(new File(contentDir,name));FileOutputStream out=null;try{out=file.startWrite();out.write(data);file.finishWrite(out);}catch(IOException e){if(out!=null)file.failWrite(out);throw e;}}
}
