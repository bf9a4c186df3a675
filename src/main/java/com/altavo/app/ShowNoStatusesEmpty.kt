/*
 * Switches activity.uiRoot's status area to its empty state through showStatusEmpty, with a fixed
 * message.
 */
package com.altavo.app

class ShowNoStatusesEmpty(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        showStatusEmpty(
            activity.uiRoot,
            "مفيش حالات اتشافت لسه. افتح واتساب وشوف الحالة اللي عايزها، وبعدين ارجع ودوس تحديث. الحالات بتعيش حوالي ٢٤ ساعة بس.",
        )
    }
}
