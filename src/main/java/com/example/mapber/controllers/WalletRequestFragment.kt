/*
 * Shows a paged list of the member's wallet requests, which the user can filter by date range and
 * status, and lets them open a withdrawal screen. getItems posts the filters and the adapter's
 * pageIndex to the server, then hands the parsed rows to WalletReqAdapter. A full reload clears
 * the adapter and resets paging, while the adapter's load-more callback fetches further pages.
 * statusNames is shared by the filter spinner and the row binder, so spinner positions and server
 * status codes use the same indexes.
 */
package com.example.mapber.controllers

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.mapber.Constants
import com.example.mapber.EndlessRecyclerViewAdapter
import com.example.mapber.R
import com.example.mapber.models.Transaction
import com.example.mapber.utils.Utils
import com.example.mapber.utils.VolleyNetwork
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.ArrayList
import java.util.Calendar

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Views are looked up once in onCreateView. getItems and the holders use them later, so they are
 * lateinit.
 */
class WalletRequestFragment : Fragment() {
    private lateinit var walletReqAdapter: WalletReqAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var fromDateEditText: EditText
    private lateinit var toDateEditText: EditText
    private lateinit var statusSpinner: Spinner

    /**
     * The first entry is the "all" label; entry k after it is the label for status code k.
     */
    private lateinit var statusNames: MutableList<String>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_wallet_request, container, false)

        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        val items: MutableList<Transaction> = ArrayList()
        // Every page is appended into this one list, and a search replaces its contents instead of
        // creating a new adapter.
        walletReqAdapter = WalletReqAdapter(items, recyclerView)
        walletReqAdapter.setOnLoadMoreListener(object :
            EndlessRecyclerViewAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                // A load-more keeps the current filters and pageIndex and shows no progress
                // spinner.
                getItems(false)
            }
        })
        recyclerView.adapter = walletReqAdapter
        val itemDividerItemDecoration = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(itemDividerItemDecoration)

        progressBar = view.findViewById(R.id.progress_bar)

        fromDateEditText = view.findViewById(R.id.from_date_edit_text)
        fromDateEditText.setOnClickListener {
            newDatePicker(fromDateEditText)
        }
        toDateEditText = view.findViewById(R.id.to_date_edit_text)
        toDateEditText.setOnClickListener {
            newDatePicker(toDateEditText)
        }

        statusSpinner = view.findViewById(R.id.status_spinner)
        statusNames = resources.getStringArray(R.array.wallet_status_array).toMutableList()
        // Putting "all" at index 0 shifts the resource array by one. Spinner position 2 then means
        // status code 2, and a row with status 2 shows the same label.
        statusNames.add(0, getString(R.string.spinner_all))
        val spinnerAdapter = ArrayAdapter(activity!!, android.R.layout.simple_spinner_dropdown_item,
            statusNames)
        statusSpinner.adapter = spinnerAdapter

        val fab = view.findViewById<FloatingActionButton>(R.id.fab_withdraw)
        fab.setOnClickListener {
            val intent = Intent(activity, WithdrawalActivity::class.java)
            startActivityForResult(intent, 0)
        }

        val searchButton = view.findViewById<Button>(R.id.search_button)
        searchButton.setOnClickListener {
            // The progress bar is only GONE when no full reload is running, so repeated taps
            // cannot start overlapping searches.
            if (progressBar.visibility == View.GONE)
                getItems(true)
        }

        // The first page loads as soon as the view is built, using empty date filters and the
        // "all" status.
        getItems(true)

        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any successful result reloads the list from page 0, whatever the requestCode, so a new
        // withdrawal shows up straight away.
        if (resultCode == Activity.RESULT_OK) {
            getItems(true)
        }
    }

    private fun newDatePicker(sender: EditText) {
        val c = Calendar.getInstance()
        // Use the current date as the default date in the picker
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        // The picker opens on today's date whatever the field already holds.
        val datePickerDialog = DatePickerDialog(activity!!,
            DatePickerDialog.OnDateSetListener { _, y, m, d ->
                sender.setText("$d/${m + 1}/$y")
            }, year, month, day)
        datePickerDialog.show()
    }

    private inner class WalletReqAdapter(items: MutableList<Transaction>, recyclerView: RecyclerView) :
        EndlessRecyclerViewAdapter<Transaction, WalletReqHolder>(items, recyclerView) {

        /**
         * The adapter calls this to build a row view, and onBindViewHolder is left to the base
         * class.
         */
        override fun delegateOnCreateViewHolder(parent: ViewGroup): WalletReqHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_wallet_req, parent, false)
            return WalletReqHolder(view)
        }

        override fun delegateOnBindViewHolder(holder: WalletReqHolder, position: Int) {
            val item = items[position]
            holder.bindItem(item)
        }

    }

    /**
     * Caches every row view once so that binding only sets text and visibility.
     */
    private inner class WalletReqHolder(view: View): RecyclerView.ViewHolder(view) {
        private val money = view.findViewById<TextView>(R.id.money_text_view)
        private val date = view.findViewById<TextView>(R.id.date_text_view)
        private val transCode = view.findViewById<TextView>(R.id.trans_code_text_view)
        private val title = view.findViewById<TextView>(R.id.title_text_view)
        private val fullName = view.findViewById<TextView>(R.id.full_name_text_view)
        private val accountNumber = view.findViewById<TextView>(R.id.account_number_text_view)
        private val bank = view.findViewById<TextView>(R.id.bank_text_view)
        private val status = view.findViewById<TextView>(R.id.status_text_view)
        private val reason = view.findViewById<TextView>(R.id.reason_text_view)
        private val reasonLayout = view.findViewById<View>(R.id.reason_layout)

        internal fun bindItem(item: Transaction) {
            money.text = Utils.toCurrencyString(item.money) + " VND"
            date.text = item.date
            transCode.text = item.transCode
            title.text = item.title
            fullName.text = item.fullName
            accountNumber.text = item.accountNumber
            bank.text = item.bank
            // The bounds check keeps the statusNames lookup inside the list when the server sends
            // a code with no label.
            if (item.status < statusNames.size) {
                status.text = statusNames[item.status]
                // Only status 3 shows the reason row. Other codes hide it explicitly, because a
                // recycled holder may still have it visible.
                if (item.status == 3) {
                    reasonLayout.visibility = View.VISIBLE
                    reason.text = item.reason
                } else {
                    reasonLayout.visibility = View.GONE
                }
            }
        }
    }

    private fun showProgress(show: Boolean) {
        // INVISIBLE rather than GONE keeps the list's space in the layout while the spinner shows.
        recyclerView.visibility = if (show) View.INVISIBLE else View.VISIBLE
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * With true, this starts a fresh search: the adapter is emptied, paging restarts at 0 and the
     * full-screen spinner appears. With false, it fetches the page at the adapter's current
     * pageIndex and appends it.
     */
    private fun getItems(showProgress: Boolean) {
        if (showProgress) {
            walletReqAdapter.clear()
            walletReqAdapter.pageIndex = 0
            this.showProgress(true)
        }
        val url = Constants.SERVER_URL + "GetUserMemberWalletRequire"
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("PAGE_INDEX", walletReqAdapter.pageIndex.toString())
            jsonRequest.put("PAGE_SIZE", Constants.LIST_PAGE_SIZE)
            jsonRequest.put("CREATE_DATEFROM", fromDateEditText.text.toString())
            jsonRequest.put("CREATE_DATETO", toDateEditText.text.toString())
            // Position 0 is "all" and is sent as an empty VALID, while any other position is sent
            // as its own number as text.
            val status = if (statusSpinner.selectedItemPosition > 0) {
                statusSpinner.selectedItemPosition.toString()
            } else
                ""
            jsonRequest.put("VALID", status)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(activity!!, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                // Only a call that showed the spinner hides it, so load-more responses leave the
                // visibility alone.
                if (showProgress)
                    this@WalletRequestFragment.showProgress(false)
                val items = ArrayList<Transaction>()
                for (i in 0 until result.length()) {
                    // Each row is parsed on its own, so one malformed entry is skipped without
                    // losing the rest of the page.
                    try {
                        val jsonObject = result.getJSONObject(i)
                        items.add(getItem(jsonObject))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                // The adapter receives the parsed page, which may be empty when every row failed
                // to parse.
                walletReqAdapter.setLoaded(items)
            }

            override fun onError(error: String) {
                if (showProgress)
                    this@WalletRequestFragment.showProgress(false)
                // Failures still call setLoaded, with null in place of a list, so the adapter
                // hears back after every request.
                walletReqAdapter.setLoaded(null)
            }
        })
    }

    /**
     * getString throws JSONException when a key is missing, and the caller's loop catches it to
     * skip the row. Valid arrives as a string and is parsed into the numeric status that bindItem
     * uses as an index.
     */
    private fun getItem(jsonObject: JSONObject): Transaction {
        val money = jsonObject.getString("AmountVND")
        val date = jsonObject.getString("TradingDate")
        val transCode = jsonObject.getString("Code")
        val title = jsonObject.getString("Title")
        val fullName = jsonObject.getString("FullName")
        val accountNumber = jsonObject.getString("AccountNumber")
        val bank = jsonObject.getString("AccountBank")
        val status = Integer.parseInt(jsonObject.getString("Valid"))
        val reason = jsonObject.getString("Reason")
        return Transaction(money, date, transCode, title, fullName, accountNumber, bank,
            status, reason)
    }
}
