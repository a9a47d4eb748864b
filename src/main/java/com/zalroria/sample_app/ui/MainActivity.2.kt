package com.zalroria.sample_app.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Button
import androidx.activity.result.ActivityResultLauncher
import com.zalroria.sample_app.ConfigManage
import com.zalroria.sample_app.Dialogs.CleanFolderManage
import com.zalroria.sample_app.Dialogs.FolderManage
import com.zalroria.sample_app.R
import com.zalroria.sample_app.databinding.ActivityMainBinding
import miveren.hlibs.android.HCommons
import miveren.hlibs.android.activity.HMainActivity
import miveren.hlibs.android.dialog.InputDialog
import miveren.hlibs.android.inet.Browser
import java.io.File
import java.io.FileOutputStream

class MainActivity : HMainActivity() {
    private lateinit var bindingLayout: ActivityMainBinding
    private var leftFactor: Int = 0
    private var topFactor: Int = 0
    private var preTouchX: Int = 0
    private var preTouchY: Int = 0
    private var preMoveX: Int = 0
    private var preMoveY: Int = 0
    private var allowVScroll: Boolean = false
    private var currentRotation: Int = 0
    private var cacheOpen: Uri? = null
    private var cacheFile: File? = null
    private var altDescription: String = ""
    private var afterPickType: Int = 0
    private val selectFolder: ActivityResultLauncher<Intent>
    private val pickMedia: ActivityResultLauncher<Intent>
    private val selectItem: ActivityResultLauncher<Intent>
    private val settingsLauncher: ActivityResultLauncher<Intent>

    companion object

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindingLayout = ActivityMainBinding.inflate(layoutInflater)
        setContentView(bindingLayout.root)

        loadConfigs()

        configManage = ConfigManage(this)
        title = ""
        actionEdit = bindingLayout.mainMenu.toolbar.menu.findItem(R.id.action_edit)
        actionDelete = bindingLayout.mainMenu.toolbar.menu.findItem(R.id.action_delete)
        // The folder list is only offered when HCommons.isSAF() is true.
        if (!HCommons.isSAF()) {
            bindingLayout.mainMenu.toolbar.menu.findItem(R.id.action_folders).isVisible = false
        }
        bindingLayout.mainMenu.toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_settings -> {
                    settingsLauncher.launch(Intent(this, SettingsActivity::class.java))
                }

                R.id.action_view_update -> {
                    Browser.autoTranslateLink(this, "https://apps-vendor.example/p/photo-tools.html")
                }

                R.id.action_delete -> {
                    // Delete and copy need an opened Uri, while edit also accepts a cached file.
                    if ((cacheOpen != null)) {
                        deleteCurrent()
                    }
                }
                R.id.action_copy_tags -> {
                    if ((cacheOpen != null)) {
                        copyInfo()
                    }
                }
                R.id.action_edit -> {
                    if ((cacheOpen != null) || cacheFile != null) {
                        editMedia()
                    }
                }

                R.id.action_folders -> {
                    FolderManage {}.show(supportFragmentManager, FolderManage::class.qualifiedName)
                }

                R.id.action_contact -> {
                    Browser.contactUs(this)
                }
            }
            // Every menu item counts as handled, even ids not matched above.
            true
        }
        bindingLayout.mainMenu.apply {
            buttonAdd.setOnClickListener {
                val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                pickIntent.type = "image/*"
                title = getString(R.string.select_an_image)
                pickMedia.launch(pickIntent)
            }

            buttonCropTools.setOnClickListener {
                showCropTools()
            }

            buttonSave.setOnClickListener {
                showSaveDialog()
            }

            buttonTag.setOnClickListener {
                showTagUpdate()
            }

            buttonStyle.setOnClickListener {
                changeStyle()
            }

            buttonExifTools.setOnClickListener {
                showEXIFTools()
            }
        }

        bindingLayout.previewImageView.apply {
            setOnTouchListener(
                OnSwipeTouchListener(this@MainActivity, {
                    Log.e(packageName, "Next")
                    val cacheUri = cacheSelect()
                    // Swipe navigation is available only on API 21 and above.
                    if ((cacheUri != null) && (Build.VERSION.SDK_INT >= 21)) {
                        getNext(cacheUri)?.let { it1 -> processImage(it1) }
                    }
                }, {
                    Log.e(packageName, "Prev")
                    val cacheUri = cacheSelect()
                    if ((cacheSelect() != null) && (Build.VERSION.SDK_INT >= 21)) {
                        cacheUri?.let { it1 -> getPrev(it1)?.let { it2 -> processImage(it2) } }
                    }
                })
            )
        }
        bindingLayout.bottomBar.apply {
            // The clean button follows the saved setting, and a long press opens its setup instead
            // of cleaning.
            buttonClean.visibility = if (configManage.isShowCleanButton()) View.VISIBLE else View.GONE
            buttonClean.setOnClickListener {
                cleanUp()
            }
            buttonClean.setOnLongClickListener {
                showCleanFolderSetup()
                true
            }
            buttonAltDesc.setOnClickListener {
                InputDialog.showGetStringInput(this@MainActivity, getString(R.string.set_your_image_description), altDescription) {
                    // A null input is stored as an empty description.
                    altDescription = it ?: ""
                    reloadView()
                    true
                }
            }

            buttonRefresh.setOnClickListener {
                rotateImage()
            }

            buttonFolderTools.setOnClickListener {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                // The persistable grant lets the chosen tree stay readable after the activity
                // ends.
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION

                selectFolder.launch(intent)
            }

            buttonGallery.setOnClickListener {
                selectItem.launch(Intent(this@MainActivity, GalleryActivity::class.java))
            }
        }

        setPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES)) {}

        intent?.getStringExtra(Intent.EXTRA_STREAM)?.let {
            if (it.isNotEmpty()) {
                val uri = Uri.parse(it)
                val name = getName(uri)

                // The folder is wiped and recreated on every shared launch, so it only ever holds
                // the most recently shared file.
                val save = File(applicationContext.cacheDir.path + "/cache/")
                if (save.exists()) save.deleteRecursively()
                save.mkdirs()
                val temp = File(save, name)
                // The copy runs only when the resolved file lies inside the cache folder; a name
                // that escapes it (for example through "..") ends the import without writing
                // anything.
                if (!temp.canonicalPath.startsWith(save.canonicalPath + File.separator)) return@let
                val fileOutputStream = FileOutputStream(temp)

                contentResolver.openInputStream(uri)?.copyTo(fileOutputStream)

                fileOutputStream.close()

                resetScale()
                processImage(uri, temp)
                clearCacheSelect()
            }
        }

        scaleGestureDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // The detector reports the ratio since the last event, so the excess over 1 is
                // added. Example: 1.0 plus a step of 1.1 gives 1.1, and a later step of 0.95 gives
                // 1.05.
                scaleFactor += (detector.scaleFactor - 1)

                // Zoom never goes below the original size. Returning false makes the detector keep
                // accumulating from the earlier span instead of resetting it.
                if (scaleFactor < 1) {
                    scaleFactor = 1F

                    return false
                }

                Log.w("", "Scale $scaleFactor")

                reloadView()

                return true
            }

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
            }
        })

        checkUpdate()
    }

    private fun showCropTools() {
        InputDialog.Build(this, R.layout.diag_crop_tools).apply {
            setTitle(getString(R.string.split_tools))
            setNegativeButton(getString(miveren.hlibs.R.string.close)) { _, _-> }
        }.show().also { dialog ->

            dialog.findViewById<Button>(R.id.button_split)?.apply {
                setOnClickListener {
                    openAndSplitCenter()
                    dialog.dismiss()
                }
            }

            dialog.findViewById<Button>(R.id.button_split_center_frame)?.apply {
                setOnClickListener {
                    openAndGetHalfCenter()
                    dialog.dismiss()
                }
            }
        }
    }

    private var scaleGestureDetector: ScaleGestureDetector? = null
    fun openAndSplitCenter() {//1
        // Marks the next pick as the split flow (1). The plain add button does not change this
        // value.
        afterPickType = 1
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickIntent.type = "image/*"
        title = getString(R.string.select_an_image)
        pickMedia.launch(pickIntent)
    }

    fun openAndGetHalfCenter() {//2
        // Marks the next pick as the half-centre flow (2).
        afterPickType = 2
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickIntent.type = "image/*"
        title = getString(R.string.select_an_image)
        pickMedia.launch(pickIntent)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Pinch events go to the scale detector first. The pan logic below still sees the same
        // events, and returning true keeps the gesture stream coming.
        scaleGestureDetector?.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                // Lifting the finger clears the recorded points, so the next drag starts fresh
                // instead of jumping.
                preTouchX = 0
                preTouchY = 0
            }
            MotionEvent.ACTION_MOVE -> {
                if (allowVScroll) {
                    // Zero means no previous point, so the first move only records where the
                    // finger is. A touch exactly at coordinate 0 is treated the same way.
                    if (preTouchY == 0) {
                        preTouchY = event.y.toInt()
                        return true
                    }

                    // The offset is the distance moved since the last recorded point. Example:
                    // from y 100 to 130 adds 30 to topFactor.
                    val newPosition = (event.y - preTouchY).toInt()

                    // A move whose delta matches the previous delta is not applied, and the
                    // recorded point is left unchanged.
                    if (preMoveY != newPosition) {
                        preTouchY = event.y.toInt()
                        preMoveY = newPosition
                        topFactor = preMoveY + topFactor
                        reloadView()
                    }
                } else {
                    // Without vertical scrolling, dragging pans horizontally through leftFactor
                    // instead of topFactor.
                    if (preTouchX == 0) {
                        preTouchX = event.x.toInt()
                        return true
                    }

                    Log.e("", "Gesture " + event.x + " " + preTouchX + " " + leftFactor)

                    val newPosition = (event.x - preTouchX).toInt()

                    if (preMoveX != newPosition) {
                        preTouchX = event.x.toInt()
                        preMoveX = newPosition
                        leftFactor = preMoveX + leftFactor

                        reloadView()

                        Log.e("", "Gesture: $leftFactor")
                    }
                }
            }
        }

        return true
    }

    private fun showCleanFolderSetup() {
        CleanFolderManage {
        }.show(supportFragmentManager, CleanFolderManage::class.qualifiedName)
    }

    private fun rotateImage() {
        // The rotation steps 0, 90, 180, 270, 360 and then back to 0.
        if (currentRotation > 270) {
            currentRotation = 0
        } else {
            currentRotation += 90
        }
        reloadView()
    }

    private fun cleanCache() {
        // The share folder is created even when there is no file to delete, and a failed delete is
        // ignored.
        val save = File(applicationContext.cacheDir.path + "/share/")
        if (!save.exists()) {
            save.mkdirs()
        }
        val temp = File(save, "share.jpg")
        if (temp.exists())
            try {
                temp.delete()
            } catch (_: Exception) {
            }
    }

}
