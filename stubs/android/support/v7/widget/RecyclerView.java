// Stand-in for the support library's RecyclerView, which no registry here serves: just what the
// floating action button library links against. The app has no RecyclerView.
package android.support.v7.widget;

public class RecyclerView {

    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    }

    public void setOnScrollListener(OnScrollListener listener) {
    }
}
