package com.tm.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evnedex.tmplus.R;
import com.tm.AppStyleables;
import com.tm.usage.Subscription;

/**
 * Card showing one usage figure: title, optional right text and, when a maximum exists, a progress
 * bar colored by how close usage is to it.
 */
public class UsageCardView extends FrameLayout {

	/**
	 * Immutable snapshot of what the card shows; create it via builder() and pass it to setModel.
	 */
	public static class Model {
		private CharSequence	title;
		private CharSequence	rightText;
		private long			used;
		private long			maximum;
		private Subscription	subscription;
		private int				warningPercent;

		public static Builder builder() {
			return new Builder();
		}

		/**
		 * Copies every builder field, so later changes to the builder don't affect a built model.
		 */
		private Model(final Builder builder) {
			title = builder.title;
			rightText = builder.rightText;
			used = builder.used;
			maximum = builder.maximum;
			warningPercent = builder.warningPercent;
			subscription = builder.subscription;
		}

		public static final class Builder {
			private CharSequence	title;
			private CharSequence	rightText;
			private long			used;
			private long			maximum;
			public int				warningPercent;
			private Subscription	subscription;

			private Builder() {
			}

			/**
			 * @return new model built from this builder
			 */
			public Model build() {
				return new Model(this);
			}

			/**
			 * @param used used part
			 * @return this
			 */
			public Builder setUsed(final long used) {
				this.used = used;
				return this;
			}

			/**
			 * @param title title of card
			 * @return this
			 */
			public Builder setTitle(final CharSequence title) {
				this.title = title;
				return this;
			}

			/**
			 * @param maximum maximum value; 0 or less, if unlimited
			 * @return this
			 */
			public Builder setMaximum(final long maximum) {
				this.maximum = maximum;
				return this;
			}

			/**
			 * @param rightText text displayed on the right; can be <code>null</code>
			 * @return this
			 */
			public Builder setRightText(final CharSequence rightText) {
				this.rightText = rightText;
				return this;
			}

			/**
			 * @param subscription subscription; can be <code>null</code>, if the subscription
			 *            name should not be displayed
			 * @return this
			 */
			public Builder setSubscription(final Subscription subscription) {
				this.subscription = subscription;
				return this;
			}


			/**
			 * set the warning threshold percent
			 *
			 * @param warningPercent usage percent from which the warning color is used; 0 or less disables it
			 * @return builder
			 */
			public Builder setWarningPercent(final int warningPercent) {
				this.warningPercent = warningPercent;
				return this;
			}
		}
	}

	private DetailsCallback callback;
	private Subscription	subscription;

	@BindView(R.id.usageHeader) UsageCardHeader header;
	@BindView(R.id.subscriptionName) TextView subscriptionName;
	@BindView(R.id.textLeft) TextView textLeft;
	@BindView(R.id.textLeft2) TextView textLeft2;
	@BindView(R.id.textRight) TextView textRight;
	@BindView(R.id.usageProgress) ProgressBar progressBar;
	@BindView(R.id.group_hasMaximum) Group groupHasMaximum;
	@BindView(R.id.showDetailsButton) Button detailsButton;

	/**
	 * @param context context
	 * @param attrs XML attributes
	 */
	public UsageCardView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * @param context context
	 * @param attrs XML attributes
	 * @param defStyleAttr defines the default Style Attributes
	 */
	public UsageCardView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context, attrs);
	}

	/**
	 * Apply usage colors to text and progress
	 *
	 * @param model usage model
	 */
	private void applyUsageColors(final Model model) {
		// Rounds half up to a whole percent: 749 used of 1000 gives 74.9 + 0.5 = 75.4, cast to 75.
		final int usagePercent = (int) ((model.used * 100.0d) / model.maximum + 0.5);
		// A threshold of 0 or below never produces a warning.
		final boolean warning = model.warningPercent > 0 && usagePercent >= model.warningPercent;
		final boolean havingExceeded = model.used >= model.maximum;

		final Resources res = getContext().getResources();
		int colorId;
		Drawable progressBar;

		// Exceeded takes precedence over warning, so at or past the maximum the red variant is
		// used even when the warning threshold is also met.
		if (havingExceeded) {
			colorId = res.getColor(R.color.usage_limit_exceeded);
			progressBar = res.getDrawable(R.drawable.progress_usage_red);
		} else if (warning) {
			colorId = res.getColor(R.color.usage_warning);
			progressBar = res.getDrawable(R.drawable.progress_usage_yellow);
		} else {
			colorId = res.getColor(R.color.usage_default);
			progressBar = res.getDrawable(R.drawable.progress_usage_blue);
		}

		textLeft.setTextColor(colorId);
		this.progressBar.setProgressDrawable(progressBar);
	}

	@OnClick(R.id.showDetailsButton)
	void onClickShowDetails() {
		// Clicks before the first setModel, or with a model without a subscription, are ignored
		// even though the button may be enabled.
		if ((callback != null) && (subscription != null)) {
			callback.onDetailsClick(subscription.getType());
		}
	}

	/**
	 * @param callback callback, if details button is clicked
	 */
	public void setCallback(final DetailsCallback callback) {
		// The button is enabled only while a callback is set; passing null disables it.
		detailsButton.setEnabled(callback != null);
		this.callback = callback;
	}

	/**
	 * @param resId header title
	 */
	public void setHeader(final int resId) {
		header.setTitle(getResources().getString(resId));
	}

	private void initView(final Context context, final AttributeSet attrs) {
		// Inflating with this as root attaches the layout's children to the card; this must happen
		// before ButterKnife.bind, which looks the bound views up by id.
		LayoutInflater.from(context).inflate(R.layout.custom_usage_view, this);

		ButterKnife.bind(this);

		// Indices below follow the attribute order of AppStyleables.UsageCardView: 0 is the icon,
		// 1 the title.
		final TypedArray typedArray = context.getTheme()
		                                     .obtainStyledAttributes(attrs, AppStyleables.UsageCardView, 0, 0);

		try {
			final String title = typedArray.getString(1);
			// -1 means no icon attribute is set; the layout's default icon is then kept.
			final int icon = typedArray.getResourceId(0, -1);
			if (icon != -1) {
				header.setDrawable(icon);
			}
			header.setTitle(title);
		} catch (final Exception e) {
			Log.e("UsageCardView", e.getMessage());
		} finally {
			typedArray.recycle();
		}
	}

	/**
	 * @param model usage model
	 */
	public void setModel(final Model model) {
		// Both left text views get the title; only one is visible at a time, chosen by showMax
		// below.
		this.textLeft.setText(model.title);
		this.textLeft2.setText(model.title);
		this.textRight.setText(model.rightText);
		// A maximum of 0 or less means unlimited: the maximum group is hidden, and the progress
		// bar keeps whatever value a previous model set.
		final boolean showMax = model.maximum > 0;
		this.groupHasMaximum.setVisibility(showMax
		                                   ? View.VISIBLE
		                                   : View.GONE);
		this.textLeft2.setVisibility(showMax
		                             ? View.GONE
		                             : View.VISIBLE);
		if (showMax) {
			final double percentage = ((double) model.used) / model.maximum;
			// Any positive usage shows at least 1 percent, so 3 of 1000 (0.3, rounding to 0) still
			// draws a sliver; zero or negative usage shows 0.
			final int progressUsed = percentage > 0.0
			                         ? Math.max(1,
			                                    (int) Math.round(percentage * 100))
			                         : 0;
			this.progressBar.setProgress(progressUsed);
		}
		// Kept for the details click, which reports this subscription's type.
		this.subscription = model.subscription;
		if ((this.subscription != null) && this.subscription.hasName()) {
			this.subscriptionName.setVisibility(View.VISIBLE);
			this.subscriptionName.setText(this.subscription.getName());
		} else {
			this.subscriptionName.setVisibility(View.GONE);
		}

		// Color text and progress by usage: default, warning or limit exceeded
		applyUsageColors(model);
	}

	/**
	 * Simple callback, if details button is clicked
	 */
	public static interface DetailsCallback {

		/**
		 * @param subscriptionType type of the subscription shown in the card
		 */
		public void onDetailsClick(final int subscriptionType);
	}
}
