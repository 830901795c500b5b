/*
 * Lists video files from the public Downloads folder and user-chosen folders, shows them in a
 * RecyclerView, and fetches subtitles for them from SubDB and OpenSubtitles. At startup the
 * activity asks for storage permissions. When they are granted, onRequestPermissionsResult calls
 * selectFile, which refills the shared list, attaches existing .srt files through findSubs and
 * wires up the adapter. search runs a SubDB lookup by hash and an OpenSubtitles lookup by size and
 * hash at the same time. Each callback reads the other path's result fields on the VideoFile, so
 * once one path has the first preferred language, the other stops. KPrefHelper preferences set the
 * folders, file types, languages and service URLs, and an "isDirty" flag makes onPostResume scan
 * again.
 */
package com.ixnora.subdb

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.priridex.kdroidext.pref.KPrefHelper

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip

import java.io.File
import java.io.InputStream
import java.util.ArrayList
import java.util.TreeMap
import java.util.zip.ZipFile

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var lblStatus: TextView
    private lateinit var mAdView: AdView
    private lateinit var progressBar: ProgressBar
    /**
     * Set only in onRequestPermissionsResult; onPostResume uses it to decide whether a pending
     * rescan may run.
     */
    private var readWriteAccess: Boolean = false
    private lateinit var sph: KPrefHelper
    /**
     * Backing list for filmerAdapter. selectFile clears and refills this same instance, so the
     * adapter keeps its reference, and every index passed around below is a position in this list.
     */
    private val list = ArrayList<VideoFile>()
    /**
     * Built once over the same list instance, so changes to list only show after a notify call on
     * this adapter.
     */
    val filmerAdapter = FilmerAdapter(list, this)
    /**
     * Request code that onRequestPermissionsResult compares against before it treats the grant as
     * valid.
     */
    private val REQUEST_PERMISSION = 786

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Must be set before anything else, since setupAdMob, firstTimeWarning and the permission
        // result path all read preferences.
        sph = KPrefHelper(this)

        // The views are looked up before requestPermission, because the permission callback leads
        // to selectFile and setError, which use progressBar and lblStatus.
        lblStatus = findViewById(R.id.lblStatus)
        progressBar = findViewById(R.id.progressBar)

        requestPermission()
        setupAdMob()
        firstTimeWarning()
    }

    private fun firstTimeWarning() {
        // Shows the info dialog only once: the flag is written right after show(), so closing the
        // dialog by any means counts as seen.
        if(!sph.getBoolean("first.warning.is.shown", false)) {
            val adb = AlertDialog.Builder(this)
            adb.setTitle("Info")
            adb.setMessage(getString(R.string.info_blocked_apis))

            adb.setPositiveButton("Ok", null)
            adb.setNeutralButton(getString(R.string.download_vpn_app)) { _: DialogInterface, i: Int ->
                try {
                    // Opens the store listing through the market: scheme first.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.cloudflare.onedotonedotonedotone")))
                } catch (e: Exception) {
                    // If no app handles the market: URI, startActivity throws, and the web listing
                    // is opened instead.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.cloudflare.onedotonedotonedotone")))
                }
            }
            val dialog = adb.create()
            dialog.show()

            sph.putBoolean("first.warning.is.shown", true)
        }
    }

    private fun changeDns() {
        if (!Settings.System.canWrite(this)) {
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            intent.data = Uri.parse("package:com.ixnora.subdb")
            startActivity(intent)
        } else {
            val dns1 = Settings.System.getString(contentResolver, "wifi_static_dns1")
            val dns2 = Settings.System.getString(contentResolver, "wifi_static_dns2")

            println("dns1 = $dns1")
            println("dns2 = $dns2")

            if(dns1 != "1.0.0.1") {
                sph.putString("defaultDns1", dns1)
            }

            if(dns2 != "1.1.1.1") {
                sph.putString("defaultDns2", dns2)
            }

            val wifiManager = getSystemService(Context.WIFI_SERVICE) as WifiManager

            println("wifiManager = $wifiManager")

            wifiManager.configuredNetworks.forEach {
                if (it.networkId == wifiManager.connectionInfo.networkId) {
                    println("it.SSID = ${it.SSID}")
                }
            }

            Settings.System.putString(contentResolver, "wifi_static_dns1", "1.0.0.1")
            Settings.System.putString(contentResolver, "wifi_static_dns2", "1.1.1.1")
        }
    }

    private fun setupAdMob() {
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID")

        mAdView = findViewById<AdView>(R.id.adView)



        // The isDeveloper preference hides the banner completely instead of loading an ad request.
        if(!sph.getBoolean("isDeveloper", false)) {
            val adRequest = AdRequest.Builder()
            // Use for testing.
            adRequest.addTestDevice("YOUR_TEST_DEVICE_ID")
            mAdView.loadAd(adRequest.build())
        } else {
            mAdView.visibility = View.GONE
        }
    }

    private fun requestPermission() {
        // The answer arrives in onRequestPermissionsResult, which looks only at the first grant
        // result (READ_EXTERNAL_STORAGE) to decide whether to scan.
        requestPermissions(arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WRITE_SETTINGS), REQUEST_PERMISSION)
    }

    private fun selectFile() {

        // Scanning runs on the main thread within this call, so the bar is shown and hidden again
        // before the frame is drawn.
        progressBar.visibility = View.VISIBLE

        val mediaFolders = mutableListOf<File>()

        val defaultFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Downloads is included unless pref_use_default_folder is false.
        if(sph.getBoolean("pref_use_default_folder", true)) {
            mediaFolders.add(defaultFolder)
        }

        // pref_media_folders holds paths separated by commas. Each path that exists as a directory
        // and is not already listed is inserted at the front; missing paths and duplicates are
        // dropped. For example, "/a,/b" gives [/b, /a, Downloads].
        val folders = sph.getString("pref_media_folders")
        if(folders.isNotEmpty()) {
            val files = folders.split(",")
            files.forEach {
                val file = File(it)
                if(file.exists() && file.isDirectory && !mediaFolders.contains(file)) {
                    mediaFolders.add(0, file)
                }
            }
        }

        // With no folders, an error is added and the method returns before clearing list, so the
        // old rows stay on screen.
        if(mediaFolders.isEmpty()) {
            setError(getString(R.string.ingen_mediamapper))
            progressBar.visibility = View.GONE
            return
        }

        list.clear()
        // Refreshes SubDbUtil.videoExtensions from preferences before the folders are scanned.
        getVideotypes()
        mediaFolders.forEach {
            SubDbUtil.listfiles(it.absolutePath, list)
        }

        // The title counts every file found in all folders.
        setTitle()

        // Sorts by file name, ignoring case; this order sets the indices that search and deletion
        // use later.
        if(list.size > 1) {
            list.sortBy {
                it.video.name.toLowerCase()
            }
        }

        findSubs()

        val recycler = findViewById<RecyclerView>(R.id.recyclerView)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = filmerAdapter

        filmerAdapter.setOnClickListener(object : FilmerAdapter.OnClickListener {
            override fun onClick(file: VideoFile, index: Int) {
                search(file, index)
            }
        })

        filmerAdapter.setOnClickListener(object : FilmerAdapter.OnClickListener {
            override fun onClick(file: VideoFile, index: Int) {
                val dialog = BottomSheetMenu()
                dialog.show(this@MainActivity.supportFragmentManager, dialog::class.java.simpleName)
                dialog.setVideoFile(this@MainActivity, file, index)
            }
        })

        progressBar.visibility = View.GONE
    }

    private fun getVideotypes() {
        // With default types, VIDEO_TYPES is added without clearing first. Otherwise the
        // collection is cleared and refilled from pref_filetypes, a JSON object that maps each
        // extension to a boolean, keeping only the true entries; if parsing gives null, the
        // collection stays empty.
        if(!sph.getBoolean("pref_use_default_filetypes", true)) {
            SubDbUtil.videoExtensions.clear()
            val selectedFiletypes = sph.getString("pref_filetypes")
            val gson = Gson()
            val type = object : TypeToken<TreeMap<String, Boolean>>() {}.type
            val map = gson.fromJson<TreeMap<String,Boolean>>(selectedFiletypes, type)
            if(map != null) {
                map.forEach {
                    if(it.value == true) {
                        SubDbUtil.videoExtensions.add(it.key)
                    }
                }
            }
        } else {
            SubDbUtil.videoExtensions.addAll(SubDbUtil.VIDEO_TYPES)
        }
    }

    private fun setTitle() {
        title = "SubFinder - " + list.size.toString() + getString(R.string._filmer)
    }

    /**
     * Returns without refreshing the row when there are no subtitle files.
     */
    fun deleteAllSubs(videoFile: VideoFile, index: Int) {
        if(videoFile.subs.isEmpty()) {
            return
        }

        // Loops over a copy, so removing entries from videoFile.subs does not disturb the loop. A
        // file that fails to delete stays in subs and causes a toast, so the row still lists it.
        val subs = arrayListOf<File>()
        subs.addAll(videoFile.subs)
        subs.forEach {
            if (!it.delete()) {
                Toast.makeText(applicationContext, getString(R.string.klarte_ikke_slette_tekstfil) + ":\n" + it.name, Toast.LENGTH_LONG).show()
            } else {
                videoFile.subs.remove(it)
            }
        }

        filmerAdapter.notifyItemChanged(index)
    }

    fun search(file: VideoFile, index: Int) {
        // Clears both result codes before the requests start. An empty string is what each
        // callback reads as "nothing downloaded yet" from the other service.
        file.openSubtitleResult = ""
        file.subDbResult = ""
        file.searchingSubDb = true
        progressBar.visibility = View.VISIBLE
        filmerAdapter.notifyItemChanged(index)
        // SubDB is queried with SubDbUtil.getHash of the path, while OpenSubtitles uses
        // SubDbUtil.computeHash of the file, so the two services get separate hashes.
        checkSubsAvailability(file, getHash(file.video.absolutePath), index, filmerAdapter)
        searchOpensubtitles(file, index)
    }

    private fun searchOpensubtitles(file: VideoFile, index: Int) {
        progressBar.visibility = View.VISIBLE
        file.searchingOpensubtitles = true
        // The URL is the base plus "/search/moviebytesize-<length>/moviehash-<hash>"; a 1000-byte
        // file gives ".../search/moviebytesize-1000/moviehash-<hash>".
        val url = sph.getString("pref_opensubtitles_url", "https://rest.opensubtitles.org") + "/search/moviebytesize-" + file.video.length() + "/moviehash-" + SubDbUtil.computeHash(file.video)
        Ion.with(this@MainActivity)
            .load(url)
            .setHeader("User-Agent","TemporaryUserAgent")
            .asString()
            .setCallback(object : FutureCallback<String> {
                override fun onCompleted(e: Exception?, result: String?) {

                    val languages = getSelectedLanguages()

                    // If SubDB has already fetched the first preferred language, this response is
                    // ignored and the row is refreshed.
                    if (file.subDbResult.isNotBlank() && languages.first().code == file.subDbResult) {
                        // Preferred language has been successfully downloaded, cancel search.
                        progressBar.visibility = View.GONE
                        file.searchingOpensubtitles = false
                        filmerAdapter.notifyItemChanged(index)
                        return
                    }

                    if (e == null) {
                        if(result!!.isNotBlank()) {
                            try {
                                val jsonArrResult = JSONArray(result)

                                val jsonObjectList = mutableListOf<JSONObject>()
                                // Collects every entry and shows a toast when any entry has the
                                // ISO639 code "no".
                                for (i in 0..jsonArrResult.length() - 1) {
                                    val item = jsonArrResult.getJSONObject(i)
                                    jsonObjectList.add(item)
                                    if (item.getString("ISO639").equals("no")) {
                                        Toast.makeText(this@MainActivity, "Finnes på norsk!", Toast.LENGTH_LONG).show()
                                    }
                                }

                                // Tries languages in preference order and takes the first srt
                                // entry for each. A language is skipped when SubDB already fetched
                                // that same code, and nothing is started when an OpenSubtitles
                                // download is already recorded. The return leaves
                                // searchingOpensubtitles set; downloadAndUnzip's callbacks clear
                                // it.
                                languages.forEach { currentLanguage ->
                                    val element = jsonObjectList.find { item -> item.stringEquals("SubFormat", "srt") && item.stringEquals("ISO639", currentLanguage.code) }
                                    if (element != null) {

                                        if (!(file.subDbResult.isNotBlank() && file.subDbResult == element.getString("ISO639"))) {
                                            if (file.openSubtitleResult.isBlank()) {
                                                val url = element.getString("ZipDownloadLink")
                                                downloadAndUnzip(file, url, index, currentLanguage)
                                                return
                                            }
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                // Parse errors are only printed, and then the flag is cleared
                                // below.
                                e.printStackTrace()
                            }
                        }
                    }

                    // Reached after a request error, an empty body, a parse error or no matching
                    // language.
                    file.searchingOpensubtitles = false
                    filmerAdapter.notifyItemChanged(index)
                    println("e = $e")
                    println("result = $result")
                }
            })
    }

    fun downloadAndUnzip(file: VideoFile, url: String, index: Int, locale: Locale) {
        // The locale code is stored before the download starts, so a SubDB callback that arrives
        // meanwhile sees it and does not fetch a different language over it.
        file.openSubtitleResult = locale.code
        progressBar.visibility = View.VISIBLE

        val zipPath = SubDbUtil.zipPath(file.video.absolutePath)

        file.searchingOpensubtitles = true
        filmerAdapter.notifyItemChanged(index)

        // On success the runnable extracts the .srt, rescans subtitles with findSubs and refreshes
        // the row. On failure it only clears the flag and the bar, and openSubtitleResult stays
        // set to this locale.
        SubDbUtil.downloadFile(
            this,
            url,
            "TemporaryUserAgent",
            zipPath,
            Runnable {
                unzip(zipPath, file)
                progressBar.visibility = View.GONE
                file.searchingOpensubtitles = false
                file.openSubtitleResult = locale.code
                findSubs()
                filmerAdapter.notifyItemChanged(index)
                Toast.makeText(this@MainActivity, locale.language + getString(R.string._tekst_lastet_ned), Toast.LENGTH_LONG).show()
            },
            Runnable {
                file.searchingOpensubtitles = false
                progressBar.visibility = View.GONE
                filmerAdapter.notifyItemChanged(index)
            })
    }

    private fun unzip(zipPath: String, videoFile: VideoFile) {
        try {
            // Every .srt entry is written to the same srtPath beside the video, so when the
            // archive holds several, the last one written stays. Streams for other entries are
            // opened and closed without being read.
            ZipFile(zipPath).use { file ->
                val entries = file.entries()

                entries.iterator().forEachRemaining {
                    val stream = file.getInputStream(it)
                    if (it.name.endsWith(".srt")) {
                        copyInputStreamToFile(File(SubDbUtil.srtPath(videoFile.video.absolutePath)), stream)
                    }
                    stream.close()
                }
            }
        } finally {
            // The archive is deleted even if opening or extracting throws; the exception still
            // reaches the caller.
            File(zipPath).delete()
        }
    }

    private fun copyInputStreamToFile(file: File, inputStream: InputStream) {
        // Both streams are closed by use, and the target file is overwritten, not appended to.
        inputStream.use { input ->
            file.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * True only when the key exists and its value is not blank and equals the given string
     * exactly.
     */
    fun JSONObject.stringEquals(key: String, string: String) : Boolean {
        if(this.has(key)) {
            val attr = this.getString(key)
            if(attr != null && !attr.isBlank() && attr == string) {
                return true
            }
        }

        return false
    }

    /**
     * For each video, rebuilds subs from two places: the app's own external Downloads directory
     * under the srt name made from the video name, and the srt path beside the video.
     */
    fun findSubs() {
        for (file in list) {
            // The old contents are copied before clearing so the comparison below can detect a
            // change; ArrayList equality compares elements in order.
            val oldSubs = ArrayList(file.subs)
            file.subs.clear()

            val parentDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            val srtName = SubDbUtil.srtPath(file.video.name)

            val appFolderSub = File(parentDir, srtName)
            val videoFolderSub = File(SubDbUtil.srtPath(file.video.absolutePath))
            if (appFolderSub.exists()) {
                file.subs.add(appFolderSub)
            }
            if (videoFolderSub.exists()) {
                file.subs.add(videoFolderSub)
            }

            // The row is refreshed only when its subtitle files changed or a SubDB search was
            // marked running. Clearing searchingSubDb here means any rescan ends a pending SubDB
            // spinner.
            if (oldSubs != file.subs || file.searchingSubDb) {
                file.searchingSubDb = false
                filmerAdapter.notifyItemChanged(list.indexOf(file))
            }
        }
    }

    private fun checkSubsAvailability(file: VideoFile, hash: String, index: Int, filmerAdapter: FilmerAdapter) {
        // SubDB answers the search action with a comma-separated list of language codes for the
        // hash.
        Ion.with(this)
            .load(subDbUrl() + "?action=search&hash=$hash")
            .setHeader("User-Agent", "SubDB/1.0 (SubDb/0.1")
            .asString()
            .setCallback(object : FutureCallback<String?> {
                override fun onCompleted(e: Exception?, result: String?) {

                    if (file.openSubtitleResult.isNotBlank() && getSelectedLanguages().first().code == file.openSubtitleResult) {
                        // Preferred language has been successfully downloaded, cancel search.
                        file.searchingSubDb = false
                        return
                    }

                    if (e == null) {
                        if (result != null && !result.isBlank()) {
                            val langs = result.split(",")
                            if (langs.isNotEmpty()) {
                                // Picks the first selected language that is present in SubDB's
                                // list, following preference order. With the result "en,pt" and
                                // preferences [pt, en], pt is chosen.
                                val firstFoundLanguage = getSelectedLanguages().firstOrNull { pref -> langs.contains(pref.code) }

                                // When none of the selected languages is offered, the toast shows
                                // the raw list that SubDB returned.
                                if (firstFoundLanguage == null) {
                                    progressBar.visibility = View.GONE
                                    file.searchingSubDb = false
                                    filmerAdapter.notifyItemChanged(index)

                                    Toast.makeText(
                                        this@MainActivity,
                                        getString(R.string.ingen_for_valgt_spraak) + result,
                                        Toast.LENGTH_LONG
                                    ).show()

                                    return
                                } else {
                                    // Stops when OpenSubtitles has already recorded a different
                                    // language. Otherwise SubDbUtil.downloadSub takes over the
                                    // download, the row and the progress bar.
                                    if (file.openSubtitleResult.isNotBlank() && firstFoundLanguage.code != file.openSubtitleResult) {
                                        // If we know the file has another subtitle downloaded from open subtitles,
                                        // return so we don't do a SubDB download an replace it.
                                        progressBar.visibility = View.GONE
                                        file.searchingSubDb = false
                                        filmerAdapter.notifyItemChanged(index)
                                        return
                                    } else {
                                        SubDbUtil.downloadSub(
                                            this@MainActivity,
                                            "SubDB/1.0 (SubDb/0.1",
                                            hash,
                                            firstFoundLanguage,
                                            file,
                                            index,
                                            filmerAdapter,
                                            progressBar
                                        )
                                        return
                                    }
                                }
                            }

                            setError(getString(R.string.fant_ingen_tekster))

                            progressBar.visibility = View.GONE
                            file.searchingSubDb = false
                            filmerAdapter.notifyItemChanged(index)
                            return
                        }
                    }

                    // Handles a request error by showing its message, and an empty body as "no
                    // subtitles found".
                    if (e != null) {
                        progressBar.visibility = View.GONE
                        e.printStackTrace()
                        e.message?.let { setError(it) }
                        file.searchingSubDb = false
                        filmerAdapter.notifyItemChanged(index)
                    } else if(result == null || result.isBlank()) {
                        setError(getString(R.string.fant_ingen_tekster))
                        progressBar.visibility = View.GONE
                        file.searchingSubDb = false
                        filmerAdapter.notifyItemChanged(index)
                    }
                }
            })
    }

    /**
     * Read on every call, so a changed URL applies to the next search. The query string is
     * appended directly, and the default ends in a slash, so it lands at the path root.
     */
    fun subDbUrl() = sph.getString("pref_subdb_url", "http://api.thesubdb.com/")

    /**
     * Returns languages in preference order, which both searches follow.
     */
    fun getSelectedLanguages() : List<Locale>{
        val languages = mutableListOf<Locale>()

        // When pref_use_selected_langs is true (the default), only English is returned.
        if(sph.getBoolean("pref_use_selected_langs", true)) {
            languages.add(Locale("en", "English", "English"))
        } else {
            // Otherwise pref_selected_langs is parsed as a JSON list of Locale; if parsing gives
            // null, the list is empty.
            val selectedLanguages = sph.getString("pref_selected_langs")
            val gson = Gson()
            val type = object : TypeToken<List<Locale>>() {}.type
            val langs = gson.fromJson<List<Locale>>(selectedLanguages, type)
            if(langs != null) {
                languages.addAll(langs)
            }
        }

        return languages
    }

    private fun getHash(selectedfile: String?): String {
        val hash = SubDbUtil.getHash(selectedfile)
        println("hash = $hash")
        // A missing hash only adds a status message; the value is still returned to the caller.
        if (hash == null) {
            setError(getString(R.string.klarte_ikke_generere_hash))
        }

        return hash
    }

    fun setError(status: String) {
        // Appends instead of replacing, so repeated errors stack one per line and the label stays
        // visible.
        if (!TextUtils.isEmpty(lblStatus.text)) {
            lblStatus.append("\n")
        }
        lblStatus.append(status)
        lblStatus.visibility = View.VISIBLE
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        // Access depends on the request code and the first grant result alone, so granting read
        // but denying write still starts a scan.
        readWriteAccess = (requestCode == REQUEST_PERMISSION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)

        if (readWriteAccess) {
            selectFile()
        } else {
            setError(getString(R.string.kunne_ikke_lese_filer))
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        // Rescans only when isDirty is set and access was granted. The flag is cleared only after
        // a rescan, so without access it stays set until a later resume.
        if (sph.getBoolean("isDirty")) {
            if(readWriteAccess) {
                selectFile()
                sph.putBoolean("isDirty", false)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 123 && resultCode == RESULT_OK) {
            val p = data?.data
            val absolute = p?.lastPathSegment
            var selectedfile: String? = null
            if (absolute != null) {
                // Keeps the part of the last path segment after the first colon;
                // "primary:Movies/a.mkv" gives "Movies/a.mkv", and a segment without a colon is
                // kept whole.
                selectedfile = absolute.substring(absolute.indexOf(":") + 1, absolute.length)
            }
            getHash(selectedfile)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)

        // Posted to the main looper so it runs after this method returns, when the action view may
        // exist. If the view is still missing, nothing is shown and pref_first_launch stays true
        // for the next time.
        Handler().post(object: Runnable{
            override fun run() {
                val view: View? = findViewById(R.id.actionFindMissing)
                if(view != null) {
                    if(sph.getBoolean("pref_first_launch", true)) {
                        val tooltip = SimpleTooltip.Builder(this@MainActivity)
                            .anchorView(view)
                            .text(getString(R.string.klikk_for_autosoek))
                            .gravity(Gravity.BOTTOM)
                            .animationDuration(3000)
                            .arrowColor(getColor(android.R.color.background_light))
                            .margin(16f)
                            .dismissOnInsideTouch(false)
                            .dismissOnOutsideTouch(true)
                            .maxWidth(600f)
                            .backgroundColor(getColor(android.R.color.background_light))
                            .animated(false)
                            .transparentOverlay(false)
                            .build()
                        tooltip.show()


                        sph.putBoolean("pref_first_launch", false)
                    }
                }
            }
        })

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Any non-null item is reported as handled, even if it matches neither id.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            if(item.itemId == R.id.actionFindMissing) {
                findMissing()
            }

            if(item.itemId == R.id.actionSettings) {
                startActivity(Intent(this, SettingsActivity::class.java))
            }

            return true
        }

        return false
    }

    private fun findMissing() {
        // Starts a search for each row that has no subtitle files and no SubDB search running.
        // Every search sends two network requests, so a long list sends many at once.
        list.forEachIndexed {
            index, element ->

            if (element.subs.isEmpty() && !element.searchingSubDb) {
                search(element, index)
            }
        }
    }

    internal fun deleteVideoAndSubs(videoFile: VideoFile, index: Int, bottomSheetMenu: BottomSheetMenu) {
        // The warning mentions subtitle files only when the video has any.
        val subs = if (videoFile.subs.isNotEmpty()) getString(R.string._og_alle_tekstfiler) else ""
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.bekreft_sletting))
            .setMessage(getString(R.string.bekreft_slette_video) + subs + getString(R.string._dette_kan_ikke_angres))
            .setPositiveButton(getString(R.string.slett), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                    bottomSheetMenu.dismiss()
                    // Subtitles are deleted before the video. If the video itself cannot be
                    // deleted, a toast names it and the row stays in the list.
                    this@MainActivity.deleteAllSubs(videoFile, index)
                    val isSuccess = videoFile.video.delete()
                    if (!isSuccess) {
                        Toast.makeText(
                            this@MainActivity,
                            getString(R.string.klarte_ikke_slette_video_) + videoFile.video.name,
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        // On success the row at index is removed and the title recount follows.
                        // The parent folder is deleted only when it is now empty.
                        list.removeAt(index)
                        filmerAdapter.notifyItemRemoved(index)
                        setTitle()
                        val parentFolder = videoFile.video.parentFile
                        if (parentFolder.isDirectory) {
                            if(parentFolder.listFiles().size == 0) {
                                parentFolder.delete()
                            }
                        }
                    }
                }
            })
            .setNegativeButton(getString(R.string.avbryt), null)
            .show()
    }
}

/**
 * The anonymous TypeToken keeps generic arguments such as List<Locale> through erasure.
 */
internal inline fun <reified T> Gson.fromJson(json: String) =
    fromJson<T>(json, object : TypeToken<T>() {}.type)
