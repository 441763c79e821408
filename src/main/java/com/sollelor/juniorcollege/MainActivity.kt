/*
 * Builds a CertificateViewModel over one AppDatabase and the repositories, then ties the form to
 * it. The generate click reads the spinners, the purpose text and the checkboxes at click time, so
 * it always uses their current state. The view model's studentName flow sets the window title,
 * busy disables the generate button, and message sets the text of the message view.
 */
package com.sollelor.juniorcollege

import android.app.Activity
import android.os.Bundle
import android.widget.*
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.AppDatabase
import com.sollelor.juniorcollege.data.repository.*
import com.sollelor.juniorcollege.ui.screens.docs.CertificateViewModel
import com.sollelor.juniorcollege.util.SessionManager
import kotlinx.coroutines.launch

// The certificates screen for the student with the id in extra "studentId".
class MainActivity : Activity() {
    /**
     * AppTest calls generate and polls busy through this field.
     */
    lateinit var viewModel: CertificateViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val db = AppDatabase(this)
        // A missing extra gives student id 0.
        val vm = CertificateViewModel(StudentRepository(db), MasterRepository(db), FeeRepository(db), SyncRepository(),
            SessionManager(this), intent.getLongExtra("studentId", 0), AttendanceRepository(db)).also { viewModel = it }
        fun view(id: Int) = findViewById<TextView>(id)!!
        fun checked(id: Int) = findViewById<CheckBox>(id)!!.isChecked
        fun chosen(id: Int) = findViewById<Spinner>(id)!!.selectedItem.toString()
        view(R.id.generate).setOnClickListener {
            vm.generate(this, chosen(R.id.type), view(R.id.purpose).text.toString(), checked(R.id.letterhead), chosen(R.id.format), checked(R.id.photo))
        }
        view(R.id.message).setOnClickListener { vm.clearMessage() }
        // The collectors run in the view model's scope, not the activity's, so they last as long
        // as that scope does.
        with(vm.viewModelScope) {
            launch { vm.studentName.collect { title = it } }
            launch { vm.busy.collect { view(R.id.generate).isEnabled = !it } }
            launch { vm.message.collect { view(R.id.message).text = it } }
        }
    }
}
