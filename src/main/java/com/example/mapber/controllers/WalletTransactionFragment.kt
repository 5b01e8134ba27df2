/*
 * Shows a paged list of wallet transactions from the server, filtered by a from/to date range.
 * onCreateView sets up the list, two date fields that open pickers, and a search button, then
 * loads the first page. getItems posts the page index, page size and both dates. On reply it turns
 * each JSON object into a Transaction through getItem and passes the batch to the adapter's
 * setLoaded. A full load (showProgress true) first clears the adapter, resets pageIndex to 0 and
 * hides the list behind the progress bar, while the load-more listener calls getItems(false) to
 * fetch further pages without clearing.
 */
package com.example.mapber.controllers

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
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
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WalletTransactionFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var walletTransAdapter: WalletTransAdapter
    private lateinit var progressBar: ProgressBar
    private lateinit var fromDateEditText: EditText
    private lateinit var toDateEditText: EditText
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_wallet_transaction, container, false)

        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // The adapter starts empty; rows arrive only through setLoaded when a getItems reply comes
        // back.
        walletTransAdapter = WalletTransAdapter(mutableListOf(), recyclerView)
        walletTransAdapter.setOnLoadMoreListener(object : EndlessRecyclerViewAdapter.OnLoadMoreListener{
            override fun onLoadMore() {
                // Passing false keeps the rows already shown and the current pageIndex, and leaves
                // the progress bar alone.
                getItems(false)
            }
        })
        recyclerView.adapter = walletTransAdapter
        val dividerItemDecoration = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)
        
        progressBar = view.findViewById(R.id.progress_bar)
        fromDateEditText = view.findViewById(R.id.from_date_edit_text)
        fromDateEditText.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                newDatePicker(fromDateEditText)
            }
        })
        toDateEditText = view.findViewById(R.id.to_date_edit_text)
        toDateEditText.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                newDatePicker(toDateEditText)
            }
        })
        
        val searchButton = view.findViewById<Button>(R.id.search_button)
        searchButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // The progress bar is GONE only when no full reload is running, so repeated taps
                // during a search do not start overlapping reloads.
                if(progressBar.visibility == View.GONE) {
                    getItems(true)
                }
            }
        })
        // The first load runs before either picker is used, so both date fields are sent as they
        // stand in the layout.
        getItems(true)

        return view
    }
    
    /**
     * Opens a picker preset to today and writes the chosen date into sender as day/month/year
     * without zero padding. Calendar months are 0-based, so day 5 of month index 2 is written as
     * 5/3/ followed by the year.
     */
    private fun newDatePicker(sender: EditText) {
        // Get Current Date
        val c = Calendar.getInstance()
        val mYear = c.get(Calendar.YEAR)
        val mMonth = c.get(Calendar.MONTH)
        val mDay = c.get(Calendar.DAY_OF_MONTH)

        // Launch Date Picker Dialog
        val dpd = DatePickerDialog(activity!!,
            DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                // Display Selected date in textbox
                sender.setText("$dayOfMonth/${month + 1}/$year")
            }, mYear, mMonth, mDay
        )
        dpd.show()
    }
    
    private fun showProgress(show: Boolean) {
        // INVISIBLE keeps the list's space in the layout while loading; the progress bar uses
        // GONE, which is the state the search button checks.
        recyclerView.visibility = if (show) View.INVISIBLE else View.VISIBLE
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Builds and posts the request for one page. When showProgress is true it first resets to page
     * 0 with an empty list; otherwise it requests whatever pageIndex the adapter currently holds.
     */
    private fun getItems(showProgress: Boolean) {
        if(showProgress) {
            walletTransAdapter.clear()
            walletTransAdapter.pageIndex = 0
            showProgress(true)
        }
        
        val url = Constants.SERVER_URL + "GetUserMemberWallet"
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("PAGE_INDEX", walletTransAdapter.pageIndex.toString())
            jsonRequest.put("PAGE_SIZE", Constants.LIST_PAGE_SIZE)
            // The dates are sent as the exact text in the fields, in the day/month/year form
            // written by newDatePicker, or empty if nothing was picked.
            jsonRequest.put("TRADING_DATEFROM", fromDateEditText.text.toString())
            jsonRequest.put("TRADING_DATETO", toDateEditText.text.toString())
        }catch (e: JSONException) {
            e.printStackTrace()
        }
        VolleyNetwork.newPostJsonRequest(context!!, url, jsonRequest,
            object : VolleyNetwork.VolleyJsonCallback{
                override fun onResult(result: JSONArray) {
                    // Only a full load turned the progress bar on, so only that reply turns it off
                    // again.
                    if(showProgress) showProgress(false)
                    
                    val items = mutableListOf<Transaction>()
                    // JSONException is caught per element, so a malformed entry is skipped and the
                    // rest of the page is still added.
                    for (i in 0 until result.length()) {
                        try {
                            val jsonObject = result.getJSONObject(i)
                            val item = getItem(jsonObject)
                            items.add(item)
                        }catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                    
                    // The parsed page goes to the adapter even when it is empty, for example when
                    // every entry failed to parse.
                    walletTransAdapter.setLoaded(items)
                }
                override fun onError(error: String) {
                    if(showProgress) showProgress(false)
                    // On failure the adapter receives null instead of a list.
                    walletTransAdapter.setLoaded(null)
                }
            })
    }

    /**
     * getString throws JSONException when a key is missing, and that is caught by the loop in
     * onResult, so the whole entry is dropped rather than built with gaps.
     */
    private fun getItem(jsonObject: JSONObject): Transaction {
        val money = jsonObject.getString("AmountVND")
        val date = jsonObject.getString("TradingDate")
        val transCode = jsonObject.getString("Code")
        val title = jsonObject.getString("Title")
        val fullName = jsonObject.getString("FullName")
        val accountNumber = jsonObject.getString("AccountNumber")
        val bank = jsonObject.getString("AccountBank")
        return Transaction(money, date, transCode, title, fullName, accountNumber, bank)
    }
    
    /**
     * Supplies only row creation and binding. The items list, paging and loading state come from
     * EndlessRecyclerViewAdapter.
     */
    private inner class WalletTransAdapter(items: MutableList<Transaction>, recyclerView: RecyclerView): EndlessRecyclerViewAdapter<Transaction, WalletTransHolder>(items, recyclerView) {
        override fun delegateOnCreateViewHolder(parent: ViewGroup): WalletTransHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_wallet_trans, parent, false)
            return WalletTransHolder(view)
        }

        override fun delegateOnBindViewHolder(holder: WalletTransHolder, position: Int) {
            val item = items[position]
            holder.bindItem(item)
        }
    }
    
    private inner class WalletTransHolder(view: View): RecyclerView.ViewHolder(view) {
        private val money: TextView = view.findViewById(R.id.money_text_view)
        private val date: TextView = view.findViewById(R.id.date_text_view)
        private val transCode: TextView = view.findViewById(R.id.trans_code_text_view)
        private val title: TextView = view.findViewById(R.id.title_text_view)
        private val fullName: TextView = view.findViewById(R.id.full_name_text_view)
        private val accountNumber: TextView = view.findViewById(R.id.account_number_text_view)
        private val bank: TextView = view.findViewById(R.id.bank_text_view)
        
        internal fun bindItem(item: Transaction) {
            // The amount arrives as the AmountVND string. It is formatted by
            // Utils.toCurrencyString and then suffixed with " VND".
            money.text = Utils.toCurrencyString(item.money) + " VND"
            date.text = item.date
            transCode.text = item.transCode
            title.text = item.title
            fullName.text = item.fullName
            accountNumber.text = item.accountNumber
            bank.text = item.bank
        }
    }
}
