/*
 * Base class for bottom sheets styled with BottomSheetDialogTheme: getTheme returns that style,
 * and onCreateDialog builds the BottomSheetDialog with it, so subclasses get the styled dialog.
 */
package com.ixnora.subdb

import android.app.Dialog
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class RoundedBottomSheetDialogFragment : BottomSheetDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), this.theme)
    }

    override fun getTheme(): Int = R.style.BottomSheetDialogTheme
}
