// Stand-in for RxPermissions, which no registry serves: asks for runtime permissions through a
// headless fragment and emits once whether all of them were granted.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.subjects.AsyncSubject

class RxPermissions(private val activity: FragmentActivity) {

    fun request(vararg permissions: String): Observable<Boolean> {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == GRANTED }) {
            return Observable.just(true)
        }
        // Committed without commitNow: callers may be inside a fragment's onCreate, while the
        // FragmentManager is executing transactions.
        val fragment = PermissionsFragment()
        fragment.arguments = Bundle().apply { putStringArray(PERMISSIONS, arrayOf(*permissions)) }
        activity.supportFragmentManager.beginTransaction().add(fragment, PERMISSIONS)
            .commitAllowingStateLoss()
        return fragment.result
    }

    /**
     * Requests in onCreate through Fragment.requestPermissions, so the answer comes back by the
     * activity's onRequestPermissionsResult; it then emits, completes and removes itself.
     */
    class PermissionsFragment : Fragment() {
        // Delivers the one answer on completion, also to a subscriber that comes late.
        val result: AsyncSubject<Boolean> = AsyncSubject.create()

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            requestPermissions(requireArguments().getStringArray(PERMISSIONS)!!, REQUEST_CODE)
        }

        override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
        ) {
            if (requestCode != REQUEST_CODE) return
            result.onNext(grantResults.isNotEmpty() && grantResults.all { it == GRANTED })
            result.onComplete()
            requireActivity().supportFragmentManager.beginTransaction().remove(this)
                .commitAllowingStateLoss()
        }
    }

    private companion object {
        const val PERMISSIONS = "rxpermissions2.permissions"
        const val REQUEST_CODE = 42
        const val GRANTED = PackageManager.PERMISSION_GRANTED
    }
}
