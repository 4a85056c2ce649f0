/*
 * Orders nullable ComponentNames with null before any non-null value. Two names with equal package
 * and short class names compare as 0, and otherwise ComponentName's own compareTo decides the
 * order.
 */
package app.hook

import android.content.ComponentName
import android.text.TextUtils

class ComponentNameComparator : Comparator<ComponentName?> {

    override fun compare(cpn1: ComponentName?, cpn2: ComponentName?): Int {
        var result = 0

        if (cpn1 != null || cpn2 != null) {
            if (cpn1 != null && cpn2 == null) {
                result = 1
            } else if (cpn1 == null && cpn2 != null) {
                result = -1
            } else if (!TextUtils.equals(cpn1?.packageName, cpn2?.packageName) || !TextUtils.equals(cpn1?.shortClassName, cpn2?.shortClassName)) {
                result = cpn1!!.compareTo(cpn2)
            }
        }

        return result
    }
}
