/*
 * Stand-in for the Android support library's AppCompatActivity (android.support.v7.app), which no
 * registry serves: a plain Activity. f() is the support fragment manager under its shrunk name,
 * handed on to the platform's FragmentManager.
 */
package android.support.v7.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;

public class AppCompatActivity extends Activity {

    /** The fragment manager, as the editor calls it. */
    public Fragments f() {
        return new Fragments();
    }

    /** The shrunk fragment-manager surface: a(tag) finds, a() begins a transaction. */
    public class Fragments {
        public Fragment a(String tag) {
            return getFragmentManager().findFragmentByTag(tag);
        }

        public Transaction a() {
            return new Transaction(getFragmentManager().beginTransaction());
        }
    }

    /** The shrunk transaction surface: a(container, fragment, tag) adds, b() commits. */
    public static class Transaction {
        private final FragmentTransaction transaction;

        Transaction(FragmentTransaction transaction) {
            this.transaction = transaction;
        }

        public Transaction a(int containerViewId, Fragment fragment, String tag) {
            transaction.add(containerViewId, fragment, tag);
            return this;
        }

        public int b() {
            return transaction.commit();
        }
    }
}
