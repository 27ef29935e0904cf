/*
 * Single-method callback that receives selectedItemsText as a String when invoked.
 */
package movies.suggestmovie;

public interface OnMultiSelectSpinnerDialogDismiss {
	public void dialogDissmissed(String selectedItemsText);
}
