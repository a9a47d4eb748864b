/*
 * Bottom sheet that shows and edits the clean-folder list stored in ConfigManage. onCreateView
 * builds the adapter, fills it from config and wires the add button to the system folder picker.
 * The picker's result comes back through selectFolder, which writes the folder to config and then
 * reloads. loadFolders is the one path that refreshes the list from config, so after each write
 * the view matches what is stored.
 */
package com.zalroria.sample_app.Dialogs

import android.app.Activity.RESULT_OK
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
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
import com.zalroria.sample_app.Commons
import com.zalroria.sample_app.ConfigManage
import com.zalroria.sample_app.databinding.DialogCleanFolderManageBinding
import miveren.hlibs.R
import miveren.hlibs.android.HCommons
import miveren.hlibs.android.list.LazyCardViewAdapter

/**
 * Editor for the clean-folder list kept in ConfigManage. The callback runs on every dismissal, so
 * the caller can pick up changes.
 * It defaults to nothing, so that Android can recreate the sheet, after a rotation for example.
 */
class CleanFolderManage(val callback: Runnable = Runnable {}) : BottomSheetDialogFragment() {
    lateinit var viewBinding: DialogCleanFolderManageBinding
    lateinit var configManage: ConfigManage
    // Assigned in onCreateView before its first use by loadFolders, so no later call finds it
    // uninitialised.
    lateinit var folderAdaptor: LazyCardViewAdapter<String>
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        configManage = ConfigManage(requireContext())
        viewBinding = DialogCleanFolderManageBinding.inflate(inflater, container, false)
        with(viewBinding) {
            // Each stored path string is shown as-is as the card's text.
            folderAdaptor = LazyCardViewAdapter(R.layout.hn_lazy_cardview) { view, _, o ->
                view.findViewById<TextView>(R.id.textView).text = o
            }
            recyclerView.adapter = folderAdaptor
            loadFolders()
            buttonAddAccessFolder.setOnClickListener {
                val i = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                i.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                selectFolder.launch(i)
            }
        }
        return viewBinding.root
    }

    // Registered in a property initializer, so it runs when the fragment is constructed, before it
    // is created. The Activity Result API requires registration at that point, and launching later
    // from the button is then allowed.
    val selectFolder: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val uri = result.data?.data!!
                uri.let {
                    // The stored form depends on the mode. Under SAF it is the tree URI's decoded
                    // path. Otherwise it is whatever Commons.getStaticFilePath returns for the
                    // URI.
                    if (HCommons.isSAF()) {
                        try {
                            // Any failure from either grant call is swallowed, so the folder is
                            // still recorded even without a persisted grant.
                            // Only an already persisted grant is released first: on older Android,
                            // releasing the picker's new grant also clears its persistable mode, so
                            // the take would fail.
                            if (requireContext().contentResolver.persistedUriPermissions.any { it.uri == uri })
                                requireContext().contentResolver.releasePersistableUriPermission(
                                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                                )
                            requireContext().contentResolver.takePersistableUriPermission(
                                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                            )
                        } catch (_: Exception) {
                        }
                        configManage.addCleanFolder(uri.path.toString())
                        loadFolders()
                    } else {
                        configManage.addCleanFolder(Commons.getStaticFilePath(uri))
                        loadFolders()
                    }
                }
            }
        }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Called after super so it runs on every kind of dismissal, including a swipe down or a
        // back press.
        callback.run()
    }

    private fun loadFolders() {
        // The dataset is rebuilt from config rather than patched, so it shows exactly what
        // getCleanFolders returns, repeats included.
        folderAdaptor.mDataset.clear()
        for (t in configManage.getCleanFolders()) {
            folderAdaptor.mDataset.add(t)
        }
        folderAdaptor.notifyDataSetChanged()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Opens fully expanded instead of at peek height.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        return dialog
    }
}
