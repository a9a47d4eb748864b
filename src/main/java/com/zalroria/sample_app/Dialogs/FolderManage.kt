package com.zalroria.sample_app.Dialogs

import android.app.Activity.RESULT_OK
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zalroria.sample_app.App
import com.zalroria.sample_app.databinding.DialogFolderManageBinding
import miveren.hlibs.R
import miveren.hlibs.android.list.LazyCardViewAdapter

/**
 * Lists and edits the app's persisted read grants. The grants themselves are the record, and
 * nothing is written to config.
 * The callback runs on dismissal; it defaults to nothing, so that Android can recreate the sheet.
 */
class FolderManage(val callback: Runnable = Runnable {}) : BottomSheetDialogFragment() {
    lateinit var viewBinding: DialogFolderManageBinding
    /**
     * Rows are grant URIs, shown by their path.
     */
    lateinit var folderAdaptor: LazyCardViewAdapter<Uri>
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewBinding = DialogFolderManageBinding.inflate(inflater, container, false)
        with(viewBinding) {
            folderAdaptor = LazyCardViewAdapter(R.layout.hn_lazy_cardview) { view, _, o ->
                view.findViewById<TextView>(R.id.textView).text = o.path.toString()
            }
            recyclerView.adapter = folderAdaptor
            loadFolders()
            buttonAddAccessFolder.setOnClickListener {
                val i = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                i.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                selectFolder.launch(i)
            }
            buttonClearAccessFolder.setOnClickListener {
                // Release every persisted grant except the default save folder
                for (p in requireContext().contentResolver.persistedUriPermissions) {
                    // Only an exact path-string match with App.defaultSaveFolder is kept. Only the
                    // read flag is released.
                    if (App.defaultSaveFolder != p.uri.path.toString()) {
                        requireContext().contentResolver.releasePersistableUriPermission(
                            p.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                    }
                }
                loadFolders()
            }
        }
        return viewBinding.root
    }

    val selectFolder: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val uri = result.data?.data!!
                uri.let {
                    try {
                        // Release-then-take is wrapped so a failure from either call is ignored.
                        // The list is still reloaded, so it shows the grants that actually exist.
                        // Only an already persisted grant is released first: on older Android,
                        // releasing the picker's new grant also clears its persistable mode, so the
                        // take would fail.
                        if (requireContext().contentResolver.persistedUriPermissions.any { it.uri == uri })
                            requireContext().contentResolver.releasePersistableUriPermission(
                                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                            )
                        requireContext().contentResolver.takePersistableUriPermission(
                            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                    } catch (_: Exception) {
                    }
                    // The picked folder appears here only if takePersistableUriPermission
                    // succeeded.
                    loadFolders()
                }
            }
        }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        callback.run()
    }

    private fun loadFolders() {
        folderAdaptor.mDataset.clear()
        // This uses the same filter as the clear button, so the default save folder is never shown
        // or released.
        for (p in requireContext().contentResolver.persistedUriPermissions) {
            if (App.defaultSaveFolder != p.uri.path.toString()) {
                folderAdaptor.mDataset.add(p.uri)
            }
        }
        folderAdaptor.notifyDataSetChanged()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Opens fully expanded instead of in the peek height.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        return dialog
    }
}
