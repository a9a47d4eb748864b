package miveren.hlibs.android.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over mDataset: each row is layoutId, filled by
 * onBindViewHolder(itemView, position, item). Callers change mDataset and notify the adapter.
 */
class LazyCardViewAdapter<T>(
    private val layoutId: Int,
    onBindViewHolder: (View, Int, T) -> Unit
) : RecyclerView.Adapter<LazyCardViewAdapter.ViewHolder>() {
    private val binder = onBindViewHolder

    val mDataset: ArrayList<T> = ArrayList()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        binder(holder.itemView, position, mDataset[position])
    }

    override fun getItemCount(): Int = mDataset.size
}
