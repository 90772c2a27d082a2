/*
 * Fills an update screen with a randomly chosen color pair, title and subtitle. onCreate draws one
 * index into two parallel color arrays, onCreateView fills the background with the action bar
 * color and shows a title and subtitle picked by a second, independent index into two parallel
 * string arrays, and onActivityCreated, which runs after both, paints the status bar with the
 * status bar color.
 */
package app.dashboard;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.eldabex.AppUtils;

import com.sydavel.android.R;
import com.sydavel.android.UpdateActivity;

import java.util.Objects;
import java.util.Random;

public class UpdateImageFragment extends Fragment
{
	public Random random;
	public int statusBarColorRes;
	public int actionBarColorRes;

	public UpdateImageFragment()
	{
		this.random = new Random();
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The cast fails unless the host is an UpdateActivity, and requireNonNull stops here when
		// the fragment has no activity.
		final Activity activity = (UpdateActivity) this.getActivity();
		final int statusBarColorRes = this.statusBarColorRes;

		Objects.requireNonNull(activity);

		if (AppUtils.isLollipopOrLater() && activity.getWindow() != null)
		{
			final Window window = activity.getWindow();

			// Drawing system bar backgrounds and clearing translucent status are both needed for
			// setStatusBarColor to take effect.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(ContextCompat.getColor(activity, statusBarColorRes));
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final TypedArray statusBarColors = this.getResources().obtainTypedArray(R.array.categories_status_bar_colors);
		final TypedArray actionBarColors = this.getResources().obtainTypedArray(R.array.categories_action_bar_colors);
		// One index for both arrays keeps the two colors from the same row, so the action bar
		// array needs at least as many entries as the status bar array.
		final int randomPick = this.random.nextInt(statusBarColors.length());

		// An entry that is not a resource yields 0.
		this.statusBarColorRes = statusBarColors.getResourceId(randomPick, 0);
		this.actionBarColorRes = actionBarColors.getResourceId(randomPick, 0);

		// Both typed arrays are recycled once their ids have been read.
		statusBarColors.recycle();
		actionBarColors.recycle();
	}

	@Override
	public View onCreateView(
		final LayoutInflater inflater,
		final ViewGroup      container,
		final Bundle         savedInstanceState)
	{
		// Inflate the layout for this fragment
		final View view          = inflater.inflate(R.layout.updates_fragment_image, container, false);
		final View backgroundV   = view.findViewById(R.id.update_background);
		final TextView titleV    = view.findViewById(R.id.update_title);
		final TextView subtitleV = view.findViewById(R.id.update_subtitle);
		final int actionBarColor = this.actionBarColorRes;

		backgroundV.setBackgroundColor(ContextCompat.getColor(this.getActivity(), actionBarColor));

		final String[] titles    = this.getResources().getStringArray(R.array.update_titles);
		final String[] subtitles = this.getResources().getStringArray(R.array.update_subtitles);
		// nextInt throws if titles is empty, and subtitles must be at least as long as titles.
		final int      randomPick = this.random.nextInt(titles.length);

		titleV.setText(titles[randomPick]);
		subtitleV.setText(subtitles[randomPick]);

		return view;
	}
}
