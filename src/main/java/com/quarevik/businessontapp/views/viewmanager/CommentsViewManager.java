/*
 * Builds and manages the comment rows under a feed item: it draws each row, sets the like icon and
 * the reported or deleted state, and shows a per-row menu for editing, deleting, reporting and
 * revealing comments. The owner sets images, list, count and feed view through the setters. It
 * then calls bindView, which finds the container and header and loads fonts, before calling
 * initView and buildComments. Rows are inflated on a background thread and added to the container
 * through posted runnables. Likes, flags and deletes go to the backend through RobinClient, and
 * like results come back to readCommentLikeResult to update the matching row.
 */
package com.quarevik.businessontapp.views.viewmanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.RobinApp;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.images.ImageOptions;
import com.quarevik.businessontapp.listeners.LinkMovementMethodExt;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.listmodel.Comment;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.commentsquestion.QuestionsCommentsActivity;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;
import com.quarevik.businessontapp.utils.Utils;
import com.quarevik.businessontapp.views.FeedView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.TextUtils;
import org.json.JSONObject;

public class CommentsViewManager  {

	/**
	 * Ids of hidden (reported or flagged) comments the user has revealed with Show Comment. These
	 * rows get Hide Comment in their menu instead of Show Comment, and redoComment skips its
	 * reveal animation for them. bindView replaces the list, so the reveals are forgotten on each
	 * bind.
	 */
	private List<String> openedComments;

	/**
	 * Comments in display order. A row's index in llArea is assumed to match its index here, both
	 * when building and in redoComment.
	 */
	private List<Comment> comments;
	private LinearLayout llArea;
	private TextView tvCommentNumber;
	private String likeImage;
	private String defaultImage;
	private FeedView feedView;
	private Context context;
	private Typeface lato, latoBol;
	/**
	 * Comment count shown in the header. buildComments compares it with comments.size() to decide
	 * whether a load-more row is needed.
	 */
	private int count;

	public static final String USER_S_COMMENT_HAS_BEEN_REPORTED = "User's comment has been reported";
	public static final String THIS_COMMENT_HAS_BEEN_DELETED = "This comment has been deleted";
	public static final String SHOW_COMMENT = "Show Comment";
	public static final String DELETE = "Delete Comment";
	public static final String EDIT = "Edit Comment";
	public static final String UN_FLAG_COMMENT = "Undo Report";
	public static final String REPORT_INAPPROPRIATE = "Report Inappropriate";
	public static final String HIDE_COMMENT = "Hide Comment";

	/**
	 * Must run before initView, buildComments or any menu action, because it sets the context,
	 * container, header view, fonts and openedComments that all of them use. The two images are
	 * only preloaded if setDefaultImage and setLikeImage were called first.
	 */
	public void bindView(View v) {
		this.context = v.getContext();
		this.openedComments = new ArrayList<String>();
		this.llArea = (LinearLayout) v.findViewById(R.id.list_feed_comments_container);
		this.tvCommentNumber = (TextView) v.findViewById(R.id.list_feed_comments_top_count);

		this.lato = Typeface.createFromAsset((v.getContext().getResources().getAssets()), "fonts/Lato-Lig.ttf");
		this.latoBol = Typeface.createFromAsset((v.getContext().getResources().getAssets()), "fonts/Lato-Bol.ttf");

		// Warm-up load with no target view, so later per-row loads of the same query can be served
		// quickly.
		if (!TextUtils.isEmpty(defaultImage)) {
			ImageOptions options = new ImageOptions(llArea.getContext());
			options.setQuery(defaultImage);
			RobinApp.getLoader().loadImage(options);
		}

		if (!TextUtils.isEmpty(likeImage)) {
			ImageOptions options = new ImageOptions(llArea.getContext());
			options.setQuery(likeImage);
			RobinApp.getLoader().loadImage(options);
		}
	}

	public void initView() {
		this.tvCommentNumber.setText(getCount() + "");
		this.tvCommentNumber.setTypeface(latoBol);
	}

	/**
	 * With removeLoadMore true, only the first child tagged with a String is dropped (the
	 * "loadMore" row tagged below), and the existing comment rows stay. Otherwise every row is
	 * cleared and rebuilt.
	 */
	public void buildComments(boolean removeLoadMore) {

		if (removeLoadMore) {
			for (int i = 0; i < this.llArea.getChildCount(); i++) {
				View v = this.llArea.getChildAt(i);
				if (v.getTag() instanceof String) {
					llArea.removeViewAt(i);
					break;
				}
			}
		} else
			this.llArea.removeAllViews();

		// Inflation and setup run off the UI thread. Every addView is posted to llArea, so only
		// the UI thread changes the container's children.
		Thread t = new Thread(new Runnable() {
			public void run() {

				try {

					if (comments != null) {
						for (int i = 0; i < comments.size(); i++) {
							Comment c = comments.get(i);

							// A row is only built for indices that have no child yet. For example,
							// with 10 rows shown, the load-more row removed and comments now
							// holding 20 items, only items 10 to 19 get new rows.
							boolean there = llArea.getChildAt(i) != null;

							if (!there) {

								View v = LayoutInflater.from(context).inflate(R.layout.list_user_comment, llArea,
										false);

								ImageView userImage = (ImageView) v
										.findViewById(R.id.list_user_comment_image);

								TextView userName = (TextView) v.findViewById(R.id.list_user_comment_name);

								TextView submitTime = (TextView) v
										.findViewById(R.id.list_user_comment_time);

								TextView likes = (TextView) v
										.findViewById(R.id.list_user_comment_likes);

								ImageView likeBtn = (ImageView) v
										.findViewById(R.id.list_user_like_btn);

								TextView userText = (TextView) v.findViewById(R.id.list_user_text);
                                    ImageButton button = (ImageButton)  v.findViewById(R.id.list_user_button);
                                View topArea =  v.findViewById(R.id.list_user_top_area);

								final String image = c.getImage();

								userText.setTypeface(lato);
								userName.setTypeface(latoBol);
								submitTime.setTypeface(lato);
								likes.setTypeface(latoBol);
                                // Flags this device has stored for the comment. They hide the
                                // comment here even when the server copy is not marked reported.
                                boolean isFlagged = RobinLocalManager.isUserFlaggedComments(context,c.getCommentId());

								String cleanedText = Utils.cleanUpText(c.getContent());

								userText.setText(Html.fromHtml(cleanedText));
								userText.setMovementMethod(LinkMovementMethodExt
										.getInstance());

								userName.setText(Utils.cleanUpText(c.getAuthorName()));
								submitTime.setText(Utils.getTimeDifferance(c.getPublishDate()));
								likes.setText(c.getLikes() + "");

								// The default like icon is set first: the configured image if any,
								// otherwise the built-in icon tinted black. If the comment is
								// liked locally, the liked look is applied on top: the like image,
								// or a blue tint replacing the black one.
								if (!TextUtils.isEmpty(defaultImage)) {
									ImageOptions options = new ImageOptions(context);
									options.setImageView(likeBtn);
									options.setQuery(defaultImage);
									RobinApp.getLoader().loadImage(options);
								} else {
									likeBtn.setImageResource(R.drawable.ic_like);
									int color = context.getResources()
											.getColor(R.color.black);
									likeBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
								}
								if (RobinLocalManager.hasCommentBeenLiked(c.getCommentId(), context))
								{
									if (!TextUtils.isEmpty(likeImage)) {
										ImageOptions options = new ImageOptions(context);
										options.setImageView(likeBtn);
										options.setQuery(likeImage);
										RobinApp.getLoader().loadImage(options);
									} else {
										likeBtn.clearColorFilter();
										likeBtn.setColorFilter(
												context.getResources().getColor(
														R.color.tapp_blue),
												PorterDuff.Mode.MULTIPLY);
									}
								}

								userImage.setOnClickListener(new OnClickListener() {


									@Override
									public void onClick(View v) {
										goToUserProfile(v);
									}
								});

								userName.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
                                       goToUserProfile(v);
									}
								});


								// Both avatar and name carry the Comment, so goToUserProfile can
								// read the author from whichever view was tapped.
								userImage.setTag(c);
								userName.setTag(c);

								likeBtn.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										// The tag is the comment id set just below. The button is
										// hidden until readCommentLikeResult makes it visible
										// again, which blocks repeated taps while a request is
										// pending.
										String id = (String) v.getTag();
										goLikeComment(id);
										v.setVisibility(View.INVISIBLE);
									}
								});

								likeBtn.setTag(c.getCommentId());


                                button.setTag(c);
                                button.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        // The menu is built fresh on each tap from the Comment in
                                        // the button's tag, so it reflects any state that
                                        // removeComment or redoComment wrote back.
                                        final Comment  c = (Comment) v.getTag();
                                        PopupMenu popup = new PopupMenu(context, v);
                                        Menu myMenu = popup.getMenu();
                                        if (c!=null)
                                        {


                                            if (RobinLocalManager.isLoggedIn(v.getContext()))
                                            {
                                                {
                                                    // getId() is compared with the logged-in user id,
                                                    // and the same value is sent as the profile's
                                                    // UserId. Only the author gets Edit and Delete,
                                                    // while everyone else gets the show and report
                                                    // options.
                                                    if (RobinLocalManager.getUserId(v.getContext()).equals(c.getId()))
                                                    {
                                                        myMenu.add(EDIT);
                                                        myMenu.add(DELETE);
                                                    } else
                                                    {
                                                        // Show Comment appears only for hidden comments the
                                                        // user has not already revealed. Once a comment is
                                                        // revealed, Hide Comment is offered instead, further
                                                        // down.
                                                        if (c.isDisabled() || c.isReported())
                                                        {
                                                            if (!openedComments.contains(c.getCommentId()))
                                                            myMenu.add(SHOW_COMMENT);
                                                        }

                                                        // Report or Undo Report is chosen from the device's
                                                        // stored flags, not from the comment's reported
                                                        // field.
                                                        if (!RobinLocalManager.isUserFlaggedComments(v.getContext(), c.getCommentId()))
                                                            myMenu.add(REPORT_INAPPROPRIATE);
                                                        else
                                                            myMenu.add(UN_FLAG_COMMENT);

                                                    }
                                                }
                                            } else
                                            {
                                                // Logged-out users get the same non-author options
                                                // as a logged-in user viewing someone else's
                                                // comment.
                                                if (c.isDisabled() || c.isReported())
                                                {
                                                    if (!openedComments.contains(c.getCommentId()))
                                                    myMenu.add(SHOW_COMMENT);
                                                }

                                                if (!RobinLocalManager.isUserFlaggedComments(v.getContext(), c.getCommentId()))
                                                    myMenu.add(REPORT_INAPPROPRIATE);
                                                else
                                                    myMenu.add(UN_FLAG_COMMENT);
                                            }

                                            if (openedComments.contains(c.getCommentId()))
                                            {
                                                myMenu.add(HIDE_COMMENT);
                                            }

                                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                @Override
                                                public boolean onMenuItemClick(MenuItem item) {

                                                    // Items are matched by their title text, so the
                                                    // strings added to the menu and these comparisons
                                                    // must use the same constants.
                                                    String title = item.getTitle().toString();

                                                    if (title.equals(REPORT_INAPPROPRIATE)) {
                                                        Toast.makeText(
                                                                context,
                                                                "Thank you for alerting us. We will look into the comment.",
                                                                Toast.LENGTH_SHORT).show();

                                                        // Marks the comment reported, stores the flag on the
                                                        // device, sends COMMENT_FLAG and collapses the row.
                                                        // It is then dropped from the revealed set so it
                                                        // stays hidden.
                                                        removeComment(c.getCommentId(), false, true, true);

                                                        openedComments.remove(c.getCommentId());


                                                    }

                                                      else if (title.equals(EDIT) )
                                                        {

                                                            // Opens the editor in comment-edit mode, prefilled
                                                            // with the current text and the post and comment
                                                            // ids. The feed view is handed over through the
                                                            // static CALLBACK field.
                                                            Intent edit = new Intent(context, QuestionsCommentsActivity.class);
                                                            edit.putExtra("isQuestion", false);
                                                            edit.putExtra("editAnswer", true);
                                                            edit.putExtra("postText", c.getContent());
                                                            edit.putExtra("postId", c.getPostId());
                                                            edit.putExtra("postTitle", c.getPostTitle());
                                                            edit.putExtra("commentId", c.getCommentId());

                                                            if (feedView != null) {
                                                                Utils.setBackgroundForIntent(feedView.ivBackgroundBlur,edit);
                                                            }
                                                            QuestionsCommentsActivity.CALLBACK = feedView;
                                                            context.startActivity(edit);

                                                        }
                                                    else if (title.equals(DELETE))
                                                        {

                                                            Toast.makeText(
                                                                    context,
                                                                    "That never happened ;)",
                                                                    Toast.LENGTH_SHORT).show();

                                                            // Marks the comment disabled and sends
                                                            // COMMENT_MODIFY_FOR_USER with disabledByUser=1 and
                                                            // the access token, then collapses the row showing
                                                            // the deleted message.
                                                            removeComment(c.getCommentId(), true, false, true);

                                                            openedComments.remove(c.getCommentId());


                                                        }
                                                    else if (title.equals(UN_FLAG_COMMENT))
                                                        {

                                                            // The revealed entry is removed only after
                                                            // redoComment runs. So a comment that was already
                                                            // revealed skips the reveal animation, because its
                                                            // top area is already showing.
                                                            redoComment(c.getCommentId(),true);
                                                            openedComments.remove(c.getCommentId());


                                                        }

                                                    else if (title.equals(SHOW_COMMENT))
                                                        {
                                                            // redoComment runs before the id is added, so its
                                                            // "not opened" check passes and the reveal animation
                                                            // plays. No server call is made for a plain reveal.
                                                            redoComment(c.getCommentId(),false);
                                                            openedComments.add(c.getCommentId());
                                                        }
                                                    else if (title.equals(HIDE_COMMENT))
                                                        {
                                                            // Hides the row again locally: callServer is false,
                                                            // so nothing is sent and no flag is stored.
                                                            removeComment(c.getCommentId(), false, true, false);
                                                            openedComments.remove(c.getCommentId());
                                                        }



                                                    // Returning false leaves the click unconsumed for
                                                    // PopupMenu.
                                                    return false;
                                                }
                                            });
                                            popup.show();
                                        }
                                        else
                                        {
                                            // A button with no Comment tag gets a message and a
                                            // full rebuild of all rows instead of a menu.
                                            Toast.makeText(
                                                    context,
                                                    "Sorry there has been an issue. Fixing it for you.",
                                                    Toast.LENGTH_SHORT).show();
                                            buildComments(false);
                                        }

                                    }
                                });



                                // Reported, disabled or locally flagged comments start with the
                                // author/time area collapsed, and only the menu button is visible
                                // for revealing or reporting.
                                if (c.isDisabled() || c.isReported()) {
                                    topArea.setVisibility(View.GONE);
                                    button.setVisibility(View.VISIBLE);
								}
                                else
                                if (isFlagged)
                                {
                                    topArea.setVisibility(View.GONE);
                                    button.setVisibility(View.VISIBLE);
                                }

                                // Deleted wins over reported. A disabled comment shows the deleted
                                // text and loses its menu button entirely, so no menu actions are
                                // possible on it.
                                if (c.isDisabled())
                                {
                                    userText.setText(THIS_COMMENT_HAS_BEEN_DELETED);
                                    button.setVisibility(View.GONE);
                                }
                                else if (c.isReported() || isFlagged)
                                {
                                    userText.setText(USER_S_COMMENT_HAS_BEEN_REPORTED);
                                    button.setVisibility(View.VISIBLE);
                                }

								// The row's tag is the Comment. removeComment, redoComment and
								// readCommentLikeResult use it to find rows by comment id.
								v.setTag(c);

								llArea.post(new Runnable() {
									public void run() {
										if (!TextUtils.isEmpty(image)) {
											// The avatar is loaded on the UI thread, sized to 60
											// points converted to pixels and rounded, just before
											// the row is attached.
											int size = Utils.pointsToPixels(60, context);

											ImageOptions options = new ImageOptions(
													context);

											options.setUpRoundedImage(size, false);
											options.setQuery(image);
											options.setImageQuality(3);
											options.setImageView(userImage);
											RobinApp.getLoader()
													.loadImage(options);
										}
										llArea.addView(v);
										llArea.requestLayout();
									}
								});
							}
						}
					}

					if (comments != null) {
						if (feedView != null) {

							// A load-more row is added only when a feed view exists, the count is
							// positive and differs from the number loaded. For example, a count of
							// 25 with 10 loaded adds one; a count of 10 with 10 loaded does not.
							if (comments.size() != getCount() && getCount() > 0) {
								final View v = LayoutInflater.from(context).inflate(
										R.layout.list_load_more, llArea, false);

								v.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										if (feedView != null) {
                                            // Shows the progress indicator in place of the text,
                                            // then asks the feed view to build more comments.
                                            View pb  = feedView.findViewById(R.id.list_load_more_progress);
											View textView = feedView.findViewById(R.id.list_load_more_text);
											textView.setVisibility(View.GONE);
											pb.setVisibility(View.VISIBLE);
                                            feedView.buildCommentsView(false);

										}
									}
								});

								// This String tag is what buildComments(true) looks for to remove
								// this row before appending new ones.
								v.setTag("loadMore");

								llArea.post(new Runnable() {
									public void run() {
										llArea.addView(v);
										llArea.requestLayout();
									}
								});

							}
						}
					}

				} catch (Exception e) {

				}
			}
		});
		t.start();

	}

	private void goToUserProfile(View v) {
		Comment c = (Comment) v.getTag();
		Intent i = new Intent(context, UserProfileActivity.class);
		i.putExtra("username", c.getAuthorName());
		i.putExtra("UserId", c.getId());
		// FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the view's context is not an
		// Activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

    /**
     * Undoes a hidden state: it clears the reported field and restores the text and top area. With
     * callServer true, it also removes the device flag and sends COMMENT_FLAG with the session id
     * and comment id.
     */
    private void redoComment(String commentId,boolean callServer)
    {
        View view = null;
        Comment com =null;
        for (int i= 0; i<llArea.getChildCount(); i++)
        {
            view = llArea.getChildAt(i);
            // Each row's tag is cast to Comment. The first row whose id matches is updated both in
            // the list entry at the same index and in the tag.
            com = (Comment) view.getTag();

            if (com.getCommentId().equals(commentId))
            {
                try
                {
                    // The list index is taken from the row index. A mismatch that goes out of
                    // range is ignored, and the tag copy is still updated.
                    comments.get(i).setReported(false);
                }
                catch(Exception e) {

                }
                com.setReported(false);
                view.setTag(com);
                break;
            }
        }

        if (callServer)
        {
            RobinLocalManager.removeUserFlaggedComments(commentId, context);
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("sessionId", RobinLocalManager
                    .getSessionId(context)));
            pairs.add(new BasicNameValuePair("_id", commentId));

            RobinClient.call(Endpoint.COMMENT_FLAG, CommentsViewManager.this,
                    "onReceiveCommentChange", context, pairs);
        }

        // For a comment not yet revealed, the original text comes back and the top area grows from
        // height 0. The animation interpolates between 0 and 100 pixels over one second, then
        // resets the area to wrap its content so its final height fits the real content.
        if (view!=null)
        if (!openedComments.contains(commentId))
        {
            final View topArea =  view.findViewById(R.id.list_user_top_area);;
            TextView userText = (TextView) view.findViewById(R.id.list_user_text);
            userText.setText(com.getContent());

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) topArea.getLayoutParams();
            params.height = 0;
            topArea.setLayoutParams(params);
            view.requestLayout();


            Animation anim = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    float height = Utils.interpolateValue(0, 100, interpolatedTime);
                       LinearLayout.LayoutParams  params = (LinearLayout.LayoutParams) topArea.getLayoutParams();
                    params.height = (int)height;
                    topArea.setLayoutParams(params);
                    topArea.requestLayout();
                }

            };

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    topArea.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    topArea.setVisibility(View.VISIBLE);
                    topArea.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                    topArea.requestLayout();
                }
            });
            anim.setDuration(1000);
            // The animation is started on the container only to get per-frame callbacks. The
            // actual change is the height written to topArea's layout params on each frame.
            llArea.startAnimation(anim);
        }




    }

	/**
	 * Hides a comment row. isDeleted and isReported are written to the list entry, and the first
	 * matching row is located by its tag. callServer decides whether the delete or flag request is
	 * sent; the flag request also stores the flag on the device.
	 */
	private void removeComment(String commentId,boolean isDeleted, boolean isReported, boolean callServer)
	{
		int i = 0;
		for (; i<llArea.getChildCount(); i++)
		  {
			  View view = llArea.getChildAt(i);
			  Comment c = (Comment) view.getTag();
			  if (c.getCommentId().equals(commentId))
				  break;
		  }


        Comment com1 = null;
		for (Comment c : comments)
		{
			if (c.getCommentId().equals(commentId))
			{
				c.setDisabled(isDeleted);
				c.setReported(isReported);
                com1 = c;
				break;
			}
		}

		if (callServer && isDeleted)
		{
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("disabledByUser", "1"));
			pairs.add(new BasicNameValuePair("_id", commentId));
			pairs.add(new BasicNameValuePair("token", RobinLocalManager.findAccessToken(context)));

			RobinClient.call(Endpoint.COMMENT_MODIFY_FOR_USER, CommentsViewManager.this,
					"onReceiveCommentChange", context, pairs);
		}

		if (callServer && isReported)
		{
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("sessionId", RobinLocalManager
					.getSessionId(context)));
			pairs.add(new BasicNameValuePair("_id", commentId));

            RobinLocalManager.addUserFlaggedComments(context, commentId);
			RobinClient.call(Endpoint.COMMENT_FLAG, CommentsViewManager.this,
					"onReceiveCommentChange", context, pairs);
		}

		  // i is the index found by the first loop, so this is the matching row. Its tag is
		  // replaced with the updated list entry so later menu taps see the new state.
		  View view = llArea.getChildAt(i);

        if(com1!=null)
          view.setTag(com1);

		  TextView text = (TextView) view.findViewById(R.id.list_user_text);
		  String message = "";
		  // The deleted message is assigned last, so it overrides the reported message. When
		  // neither flag is set the text becomes empty.
		  if (isReported)
			message = USER_S_COMMENT_HAS_BEEN_REPORTED;

		if (isDeleted)
			message = THIS_COMMENT_HAS_BEEN_DELETED;

		text.setText(message);

        final View topArea =  view.findViewById(R.id.list_user_top_area);;
		View button =    view.findViewById(R.id.list_user_button);

		Animation anim = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// The start value is topArea's current height, read again on every frame, and it
				// is interpolated toward 0 over one second. The area is set to GONE when the
				// animation ends, as the row was set up in buildComments.
				float height = Utils.interpolateValue(topArea.getHeight(), 0, interpolatedTime);
			   	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) topArea
					   .getLayoutParams();
			   params.height = (int)height;
			   topArea.setLayoutParams(params);
                topArea.requestLayout();
			}

		};

		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				topArea.setVisibility(View.GONE);
			}
		});
		anim.setDuration(1000);
		llArea.startAnimation(anim);
	}

	/**
	 * Callback for the delete, flag and unflag requests; the string passed to RobinClient.call
	 * matches this name. Responses are not used.
	 */
	public void onReceiveCommentChange(JSONObject result) {

	}

	/**
	 * Sends the comment id and session id to COMMENT_LIKE. The result arrives in
	 * readCommentLikeResult, which also shows the like button again.
	 */
	private void goLikeComment(String commentId) {

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("_id", commentId));
		nameValuePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager
				.getSessionId(context)));

		RobinClient.call(Endpoint.COMMENT_LIKE, this, "readCommentLikeResult", context,
				nameValuePairs);
	}

	public void readCommentLikeResult(JSONObject data) {

		// Only a response whose code is 200 and that has a data object is handled. In any other
		// case the like button stays hidden.
		Integer code = data.optInt("code");
		if (code == 200) {
			final JSONObject result = data.optJSONObject("data");
			if (result != null) {
				llArea.post(new Runnable() {

					@Override
					public void run() {

						Integer newScore = result.optInt("score");
						String commentId = result.optString("_id");
						// A result of 1 means the comment is now liked and is stored as liked on
						// the device. Any other value removes the local like, so the same button
						// both likes and unlikes.
						Integer likeValue = result.optInt("result");

                        if (likeValue ==1)
                        RobinLocalManager.putCommentLike(context, commentId);
                        else
                        RobinLocalManager.removeCommentLike(context, commentId);

						for (int i = 0; i < llArea.getChildCount(); i++) {
							View view = llArea.getChildAt(i);
							try {
								// Rows whose tag is not a Comment, such as the load-more row
								// tagged with a String, throw here and are skipped by the catch.
								Comment c = (Comment) view.getTag();
								if (c.getCommentId().equals(commentId)) {
									ImageView likeBtn = (ImageView) view
											.findViewById(R.id.list_user_like_btn);

									if (likeValue == 1)
									{
										if (!TextUtils.isEmpty(likeImage))
										{
											ImageOptions options = new ImageOptions(
													likeBtn.getContext());
											options.setQuery(likeImage);
											options.setImageView(likeBtn);
											RobinApp.getLoader().loadImage(
													options);
										} else
										{
											likeBtn.clearColorFilter();
											likeBtn.setColorFilter(
													context.getResources()
															.getColor(
																	R.color.tapp_blue),
													PorterDuff.Mode.MULTIPLY);
										}

									} else
										{
											if (!TextUtils.isEmpty(defaultImage))
											{
												ImageOptions options = new ImageOptions(
														context);
												options.setImageView(likeBtn);
												options.setQuery(defaultImage);
												RobinApp.getLoader().loadImage(
														options);
											} else
											{
												likeBtn.setImageResource(R.drawable.ic_like);
												likeBtn.clearColorFilter();
												likeBtn.setColorFilter(
														context.getResources()
																.getColor(
																		R.color.black),
														PorterDuff.Mode.MULTIPLY);
											}

										}

									// The server's new score replaces the count, and the button
									// hidden on tap is made visible again.
									TextView likeCount = (TextView) view.findViewById(R.id.list_user_comment_likes);
									likeCount.setText(newScore + "");
									likeBtn.setVisibility(View.VISIBLE);

									break;
								}
							} catch (Exception e) {

							}

						}
					}
				});
			}
		}

	}

	/**
	 * After this, buildComments has no list to draw and adds neither rows nor a load-more row
	 * until setComments provides a new list.
	 */
	public void clearComments() {
		this.llArea.removeAllViews();
		this.comments = null;

	}
	public List<Comment> getComments() {
		return comments;
	}
	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}
	public String getLikeImage() {
		return likeImage;
	}
	public void setLikeImage(String likeImage) {
		this.likeImage = likeImage;
	}
	public String getDefaultImage() {
		return defaultImage;
	}
	public void setDefaultImage(String defaultImage) {
		this.defaultImage = defaultImage;
	}
	public FeedView getFeedView() {
		return feedView;
	}
	public void setFeedView(FeedView feedView) {
		this.feedView = feedView;
	}

	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
}
