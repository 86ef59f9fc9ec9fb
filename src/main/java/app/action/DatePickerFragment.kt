/*
 * Shows a date picker and sends the chosen year, month and day to an OnDateSetListener. The
 * setters preset the date, format and listener, and onCreateDialog reads them, so they must be
 * called before the dialog is created. With format "default" it returns the platform
 * DatePickerDialog. Any other format builds an AlertDialog from three NumberPickers, hiding any
 * whose token is missing from the format. Month and year changes cap the day picker at that
 * month's length, and OK passes the picker values on.
 */
package app.action

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.NumberPicker
import androidx.fragment.app.DialogFragment
import com.outsitenetworks.citgo.R
import java.util.Calendar
import java.util.GregorianCalendar

class DatePickerFragment : DialogFragment() {
    private var day = -1
    private var month = -1
    private var minYear = 0
    private var maxYear = 2099
    private var year = -1
    private var dateSetListener: OnDateSetListener? = null
    /**
     * "default" selects the platform dialog; any other string is searched for tokens, so "MM/yyyy"
     * shows month and year and hides the day picker.
     */
    private var format = "default"

    /**
     * Starts at today's date with a year range of 150 years either side, so a current year of 2024
     * gives 1874..2174; setYear later does not move this range.
     */
    init {
        val c = Calendar.getInstance()
        year = c[Calendar.YEAR]
        month = c[Calendar.MONTH]
        day = c[Calendar.DAY_OF_MONTH]
        maxYear = year + 150
        minYear = year - 150
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Use the current date as the default date in the picker
        // Create a new instance of DatePickerDialog and return it
        if (format.equals("default")) {
            val datePickerDialog = DatePickerDialog(
                getActivity()!!,
                android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                dateSetListener, year, month, day
            )
            val window: Window = datePickerDialog.getWindow()!!
            // Colour 0 is fully transparent ARGB, so only the themed picker content is drawn, not
            // a window background behind it.
            window.setBackgroundDrawable(ColorDrawable(0))
            return datePickerDialog
        } else {
            val contextThemeWrapper = ContextThemeWrapper(
                getActivity(),
                R.style.AlertDialogCustom
            )
            val alertDialog: AlertDialog.Builder = AlertDialog.Builder(contextThemeWrapper)
            val inflater: LayoutInflater = getActivity()!!.getLayoutInflater()
            val dialogLayoutView: View = inflater.inflate(R.layout.date_picker_dialog, null)
            val monthPicker: NumberPicker = dialogLayoutView.findViewById<NumberPicker>(R.id.picker_month)!!
            val dayPicker: NumberPicker = dialogLayoutView.findViewById<NumberPicker>(R.id.picker_day)!!
            val yearPicker: NumberPicker = dialogLayoutView.findViewById<NumberPicker>(R.id.picker_year)!!
            // The check is case-sensitive, so a format using "mm" hides the month picker.
            if (!format.contains("MM")) {
                monthPicker.setVisibility(View.GONE)
            }
            if (!format.contains("dd")) {
                dayPicker.setVisibility(View.GONE)
            }
            if (!format.contains("yyyy")) {
                yearPicker.setVisibility(View.GONE)
            }
            // The result is null if the fragment has no activity; the array needs at least 12
            // entries to label values 0..11.
            val monthNames : Array<String>? = getActivity()
                ?.getResources()
                ?.getStringArray(R.array.months)
            // Values 0..11 follow Calendar's 0-based months, so the value goes straight to
            // getDaysInMonth and onDateSet without conversion.
            monthPicker.minValue = 0
            monthPicker.maxValue = 11
            monthPicker.setDisplayedValues(monthNames)
            monthPicker.setValue(month)
            monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS)
            //doesn't allow manual entry for month.
            monthPicker.setOnValueChangedListener(
                NumberPicker.OnValueChangeListener { numberPicker, i, i1 ->
                    updateDayRange(
                        dayPicker,
                        this@DatePickerFragment,
                        numberPicker,
                        i,
                        i1
                    )
                })
            dayPicker.minValue = 1
            dayPicker.maxValue = 31
            // The day range stays 1..31 until the month or year changes, whatever the preset month is;
            // NumberPicker clamps values outside its range.
            dayPicker.setValue(day)
            dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS)
            yearPicker.minValue = minYear
            yearPicker.maxValue = maxYear
            yearPicker.setValue(year)
            yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS)
            // The year is stored before updateDayRange runs because that method reads the
            // fragment's year field rather than this picker's value; the current month is passed
            // as both old and new value.
            yearPicker.setOnValueChangedListener(
                NumberPicker.OnValueChangeListener { _, _, i1 ->
                    year = i1
                    updateDayRange(
                        dayPicker,
                        this@DatePickerFragment,
                        monthPicker,
                        monthPicker.value,
                        monthPicker.value
                    )
                })
            alertDialog.setView(dialogLayoutView)
            alertDialog.setPositiveButton(
                R.string.ok,
                DialogInterface.OnClickListener { dialog, which ->
                    onPositiveClick(
                        this@DatePickerFragment,
                        yearPicker,
                        monthPicker,
                        dayPicker,
                        dialog,
                        which
                    )
                })
            alertDialog.setNegativeButton(
                R.string.cancel,
                DialogInterface.OnClickListener { dialog, which ->
                    onNegativeClick(
                        this@DatePickerFragment,
                        dialog,
                        which
                    )
                })
            val alert: android.app.AlertDialog = alertDialog.create()
            return alert
        }
    }

    /**
     * Fixing the date to day 1 before asking for the actual maximum keeps a preset day from
     * rolling into the next month; year 2024 with month 1 (February) gives 29.
     */
    private fun getDaysInMonth(year: Int, month: Int): Int {
        val myCalendar: Calendar = GregorianCalendar()
        myCalendar[year, month] = 1
        val daysInMonth = myCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        return daysInMonth
    }

    private fun updateDayRange(
        dayPicker: NumberPicker,
        frag: DatePickerFragment,
        monthPicker: NumberPicker,
        oldVal: Int,
        newVal: Int
    ) {
        // newVal is the 0-based month, and the year is the fragment's year field, which the year
        // picker keeps in step with its value. With year 2023 and month 1, the maximum becomes 28.
        val dayMax = frag.getDaysInMonth(frag.year, newVal)
        dayPicker.maxValue = dayMax
    }

    /**
     * The listener gets a null DatePicker view, so it must rely only on the three numbers; the
     * month stays 0-based.
     */
    private fun onPositiveClick(
        frag: DatePickerFragment,
        yearPicker: NumberPicker,
        monthPicker: NumberPicker,
        dayPicker: NumberPicker,
        dialog: DialogInterface,
        which: Int
    ) {
        // With no listener set, nothing is reported, and the AlertDialog button still closes the
        // dialog.
        frag.dateSetListener?.onDateSet(
            null, yearPicker.value,
            monthPicker.value, dayPicker.value
        )
    }

    private fun onNegativeClick(
        frag: DatePickerFragment,
        dialog: DialogInterface,
        which: Int
    ) {
        // Cancelling goes through the fragment's dialog, so the fragment's cancel handling runs
        // and no date is reported.
        frag.dialog?.cancel()
    }

    /**
     * Like the other setters, this only takes effect if called before onCreateDialog builds the
     * pickers.
     */
    fun setDay(day: Int) {
        this.day = day
    }

    fun setDateSetListener(dateSetListener: OnDateSetListener) {
        this.dateSetListener = dateSetListener
    }

    /**
     * Expects a 0-based month (0 = January) to match Calendar and the month picker's range.
     */
    fun setMonth(month: Int) {
        this.month = month
    }

    fun setFormat(format: String) {
        this.format = format
    }

    fun setYear(year: Int) {
        this.year = year
    }
}
