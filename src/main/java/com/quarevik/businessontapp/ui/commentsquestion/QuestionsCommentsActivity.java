/*
 * Runs the screen for posting a comment, editing one, answering a question, or asking a question
 * with an optional poll. onCreate reads the isQuestion and editOrAnswer flags from the intent, or
 * from saved state. initView then puts the first step's fragment into the container. After each
 * fragment swap, changeButtons picks between Next and Post and wires Next to the following step
 * (title, then content, then choices). post() sends the request through createComment, editComment
 * or createQuestion, and checkPostResponse handles the server's reply. postTapped and a hidden
 * Post button keep a request from being sent twice while one is pending.
 */
package com.quarevik.businessontapp.ui.commentsquestion;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.fabric.FAM;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.MainActivity;
import com.quarevik.businessontapp.ui.users.LoginActivity;
import com.quarevik.businessontapp.ui.users.profile.UserQuestionsFragment;
import com.quarevik.businessontapp.utils.Utils;
import com.quarevik.businessontapp.views.FeedView;
import com.quarevik.businessontapp.views.viewmanager.MultipleChoiceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.TextUtils;
import org.json.JSONObject;

public class QuestionsCommentsActivity extends FragmentActivity {


    private ImageView ivBackground;
    private TextView tvTopText;
    private LinearLayout container;

    private View backBtn;
    private Button bPost;
    private View bNext;

    private SingleTextFragment titleFragment;
    private SingleTextFragment contentFragment;
    private MultipleChoiceFragment mcFragment;
    private ResponseFragment responseFragment;

    /**
     * Saved and restored with the other mode flags, but the shown flow branches only on isQuestion
     * and editOrAnswer.
     */
    private boolean comment;
    /**
     * isQuestion and editOrAnswer together choose one of four modes: both true answers a question,
     * isQuestion alone asks a new question or poll, editOrAnswer alone edits the comment named by
     * commentId, and neither posts a comment on postId.
     */
    private boolean isQuestion;
    private boolean editOrAnswer;

    private String postId;
    private String commentId;
    private String postText;
    private String postTitle;

    /**
     * Set true when a request goes out and the Post button is hidden. It is reset on an error or
     * 401 reply, on empty input, and whenever the confirmation dialog closes. post() skips sending
     * while it is true.
     */
    private boolean postTapped;

    /**
     * These keys name both the intent extras and the saved-state entries, so the same names are
     * read in both branches of onCreate.
     */
    public static final String EXTRA_POST_ID = "postId";
    public static final String EXTRA_COMMENT_ID = "commentId";
    public static final String EXTRA_COMMENT = "comment";
    public static final String EXTRA_QUESTION = "isQuestion";
    public static final String EXTRA_POST_TITLE = "postTitle";
    public static final String EXTRA_POST_TEXT = "postText";
    public static final String EXTRA_BLUR_IMAGE = "blurimage";
    public static final String EXTRA_EDIT_OR_ANSWER = "editAnswer";

    /**
     * The caller sets this before starting the activity. It is notified on a successful comment or
     * edit, and cleared when this screen closes, so later screens do not update a stale view.
     */
    public static FeedView CALLBACK = null;

    public static final String POST_COMMENT = "Post Comment";
    public static final String EDIT_COMMENT = "Edit Comment";
    public static final String POST_QUESTION = "Post Question";
    public static final String POST_ANSWER = "Post Answer";
    public static final String ADD_POLL = "Add Poll?";
    public static final String NEXT = "Next";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps' fragments keep none of their settings, so a recreation does not restore them
        // and the flow starts again.
        super.onCreate(null);
        setContentView(R.layout.activity_question_comment);

        FAM.logActivityViewed("Questions Comments");

        // A first launch reads the mode and ids from the intent; a recreation reads the copies
        // that onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            postId = getIntent().getStringExtra(EXTRA_POST_ID);
            commentId = getIntent().getStringExtra(EXTRA_COMMENT_ID);
            postText = getIntent().getStringExtra(EXTRA_POST_TEXT);
            postTitle = getIntent().getStringExtra(EXTRA_POST_TITLE);
            isQuestion = getIntent().getBooleanExtra(EXTRA_QUESTION, false);
            comment = getIntent().getBooleanExtra(EXTRA_COMMENT, false);
            editOrAnswer = getIntent().getBooleanExtra(EXTRA_EDIT_OR_ANSWER, false);
        } else {
            postId = savedInstanceState.getString(EXTRA_POST_ID);
            commentId = savedInstanceState.getString(EXTRA_COMMENT_ID);
            postText = savedInstanceState.getString(EXTRA_POST_TEXT);
            postTitle = savedInstanceState.getString(EXTRA_POST_TITLE);
            isQuestion = savedInstanceState.getBoolean(EXTRA_QUESTION);
            comment = savedInstanceState.getBoolean(EXTRA_COMMENT);
            editOrAnswer = savedInstanceState.getBoolean(EXTRA_EDIT_OR_ANSWER);
        }
        // Must come after the flags are read, because bindView chooses the header text from
        // isQuestion and editOrAnswer.
        bindView();

        // An optional background bitmap from the intent; when none is returned, the layout's own
        // background stays.
        Bitmap background = Utils.getBackgroundFromIntent(getIntent());
        if(background != null){
            ivBackground.setImageBitmap(background);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_POST_ID, postId);
        outState.putString(EXTRA_COMMENT_ID, commentId);
        outState.putString(EXTRA_POST_TEXT, postText);
        outState.putString(EXTRA_POST_TITLE, postTitle);
        outState.putBoolean(EXTRA_QUESTION, isQuestion);
        outState.putBoolean(EXTRA_COMMENT, comment);
        outState.putBoolean(EXTRA_EDIT_OR_ANSWER, editOrAnswer);
    }

    private void bindView() {
        backBtn = findViewById(R.id.question_comment_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tvTopText = (TextView) findViewById(R.id.question_comment_top_text);
        ivBackground = (ImageView) findViewById(R.id.question_comment_background);
        bPost = (Button) findViewById(R.id.question_comment_forward_button);
        bNext = findViewById(R.id.question_comment_next_button);
        container = (LinearLayout) findViewById(R.id.question_comment_container);

        Typeface robotoCondensedReg = Typeface.createFromAsset(getAssets() ,"fonts/RobotoCondensed-Regular.ttf" );
        tvTopText.setTypeface(robotoCondensedReg);

        // This header text is replaced by initView on every resume, so for a new question the user
        // ends up seeing "ADD A QUESTION / POLL".
        if(isQuestion){
            if(editOrAnswer){
                tvTopText.setText("ANSWER A QUESTION");
            }else {
                tvTopText.setText("ASK A QUESTION / POLL");
            }
        }else {
            if (editOrAnswer) {
                tvTopText.setText("EDIT YOUR POST");
            } else {
                tvTopText.setText("POST A COMMENT");
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResume(this);
        // initView runs on every resume, so it relies on the container check below to avoid
        // rebuilding the flow each time.
        initView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.onPause(this);
        // CALLBACK is cleared only when the activity is really closing. A pause for LoginActivity
        // keeps it, so a later successful retry can still notify the feed.
        if (isFinishing()) {
            CALLBACK = null;
        }
    }

    private void initView() {
        if(isQuestion){
            if(editOrAnswer){
                tvTopText.setText("ANSWER A QUESTION");
            }else {
                tvTopText.setText("ADD A QUESTION / POLL");
            }
        }else {
            if (editOrAnswer) {
                tvTopText.setText("EDIT YOUR POST");
            } else {
                tvTopText.setText("POST A COMMENT");
            }
        }

        FragmentManager manager = getSupportFragmentManager();
        // The first fragment is created only when the container is empty. This keeps a resume from
        // resetting a flow that is already in progress.
        if(manager.findFragmentById(R.id.question_comment_container) == null) {
            Fragment f = null;
            // Answering a question shows the question's title above an empty reply field. A new
            // question starts at the title step with Next shown and Post hidden.
            if(isQuestion){
                if(editOrAnswer){
                    responseFragment = new ResponseFragment();
                    responseFragment.setTitleText(Utils.cleanUpText(postTitle));
                    responseFragment.setAnswering(true);
                    bNext.setVisibility(View.GONE);
                    bPost.setVisibility(View.VISIBLE);
                    f = responseFragment;
                }else {
                    titleFragment = new SingleTextFragment();
                    titleFragment.setIsTitle(true);
                    bNext.setVisibility(View.VISIBLE);
                    bPost.setVisibility(View.GONE);
                    f = titleFragment;
                }
            }else {
                responseFragment = new ResponseFragment();
                // Editing preloads the existing comment text and hides the title. A new comment
                // shows the post's title above an empty field.
                if (editOrAnswer) {
                    responseFragment.setAnswering(false);
                    responseFragment.setEditing(true);
                    responseFragment.setResponseText(Utils.cleanUpText(postText));
                } else {
                    responseFragment.setAnswering(true);
                    responseFragment.setEditing(false);
                    responseFragment.setTitleText(Utils.cleanUpText(postTitle));
                }
                bNext.setVisibility(View.GONE);
                bPost.setVisibility(View.VISIBLE);
                f = responseFragment;
            }
            if(f != null){
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.question_comment_container , f);
                trans.commit();
                // commit() applies the replacement later, so the button update is deferred until
                // the new fragment is in the container.
                callChangeButton();
            }
        }

        // Set on every resume; the listener just replaces the previous one, so repeating it has no
        // extra effect.
        bPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
    }

    /**
     * Reads whichever fragment is now in the container and sets the buttons for that step. For the
     * two text steps it also attaches the Next handler that advances the flow: the title step goes
     * to the content step, and the content step goes to the choices step, where only Post is
     * shown. ResponseFragment and MultipleChoiceFragment steps show only Post.
     */
    private void changeButtons(){
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.question_comment_container);
        if(f != null) {
            if (f instanceof ResponseFragment) {
                bPost.setVisibility(View.VISIBLE);
                bNext.setVisibility(View.GONE);
            }else if (f instanceof SingleTextFragment) {
                SingleTextFragment fragment = (SingleTextFragment)f;
                if(fragment.isTitle()){
                    bNext.setVisibility(View.VISIBLE);
                    bPost.setVisibility(View.GONE);
                    bNext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The title step blocks advancing while the title is empty; a single
                            // character is enough to continue.
                            if(titleFragment.isTitle() && titleFragment.getText().length() == 0){
                                Toast toast = Toast.makeText(getApplicationContext(), "Please type your question", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0 , 0);
                                toast.show();
                            }else {
                                // The content fragment is created once and reused, so going back
                                // to the title and forward again returns the same instance.
                                if(contentFragment == null){
                                    contentFragment =new SingleTextFragment();
                                }
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.question_comment_container, contentFragment).commit();
                                callChangeButton();
                                bNext.setVisibility(View.VISIBLE);
                                bPost.setVisibility(View.GONE);
                            }
                        }
                    });
                }else {
                    bNext.setVisibility(View.VISIBLE);
                    bPost.setVisibility(View.GONE);
                    bNext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // As with contentFragment, the choices fragment is created once, so
                            // moving back and forward reuses the same instance.
                            if(mcFragment == null){
                                mcFragment = new MultipleChoiceFragment();
                            }
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.question_comment_container, mcFragment).commit();
                            callChangeButton();
                            bNext.setVisibility(View.GONE);
                            bPost.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }else if (f instanceof MultipleChoiceFragment){
                bNext.setVisibility(View.GONE);
                bPost.setVisibility(View.VISIBLE);
            }
        }else {
            // An empty container hides Next; Post is left as it was.
            bNext.setVisibility(View.GONE);
        }

    }

    // Delayed so the pending fragment transaction has been applied before the buttons are updated
    private void callChangeButton(){
        bNext.postDelayed(new Runnable() {
            @Override
            public void run() {
                changeButtons();
            }
        }, 500);

    }

    /**
     * Answering a question posts a comment on postId through createComment. createQuestion is
     * reached only for a new question, and it does its own postTapped check because the request
     * waits for the confirmation dialog.
     */
    private void post(){
        if(isQuestion){
            if(editOrAnswer){
                if(!postTapped) {
                    createComment();
                }
            }else {
                createQuestion();
            }
        }else {
            if (editOrAnswer) {
                if(!postTapped) {
                    editComment();
                }
            } else {
                if(!postTapped){
                    createComment();
                }
            }
        }
    }

    /**
     * Sends the new text for the comment named by commentId. It needs the response fragment's view
     * to exist, since getResponse reads its EditText.
     */
    private void editComment(){
        closeKeyboard();
        final String postComment = responseFragment.getResponse();
        // This TextUtils is Apache's, which treats only null or zero length as empty, so text made
        // only of spaces is sent.
        if(!TextUtils.isEmpty(postComment)){
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
            String token = RobinLocalManager.findAccessToken(this);
            nameValuePairs.add(new BasicNameValuePair("token", token));
            nameValuePairs.add(new BasicNameValuePair("_id", commentId));
            nameValuePairs.add(new BasicNameValuePair("content", postComment));
            nameValuePairs.add(new BasicNameValuePair("registerId", MainActivity.getRegistrationId(getApplicationContext())));
            RobinClient.call(Endpoint.COMMENT_MODIFY_FOR_USER, this, "checkPostResponse", getApplicationContext(), nameValuePairs);
            // Post stays hidden until checkPostResponse shows it again on an error or 401 reply.
            bPost.setVisibility(View.INVISIBLE);
            postTapped = true;
        }else {
            Toast t = Toast.makeText(getApplicationContext(), "Text is required to comment", Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            postTapped = false;
        }
    }

    /**
     * Collects the title and content, validates them, asks for confirmation, and only then sends
     * the request.
     */
    private void createQuestion() {
        if(!postTapped) {
            String tmpTitle = null;
            String tmpContent = null;

            // A non-null titleFragment means the step flow was used. Post becomes visible only on
            // the choices step, which is reached through the content step, so contentFragment has
            // been created by then.
            if (titleFragment != null) {
                tmpTitle = titleFragment.getText();
                tmpContent = contentFragment.getText();
            } else if (responseFragment != null) {
                tmpContent = responseFragment.getResponse();
            }


            // Each rule overwrites errorMessage, and a later failing rule replaces an earlier
            // message. For a new question, the title must be non-empty and no longer than
            // SingleTextFragment.MAX_TITLE_COUNT.
            boolean valid = true;
            String errorMessage = "";
            if (editOrAnswer) {
                valid = !TextUtils.isEmpty(tmpContent);
                errorMessage = "Your answer can't be empty";
                if (valid) {
                    valid = tmpTitle.length() <= SingleTextFragment.MAX_DESCRIPTION_COUNT;
                    errorMessage = "Your description must be shorter then 400 characters long";
                }
            } else {
                valid = !TextUtils.isEmpty(tmpTitle);

                errorMessage = "You must have a question entered";
                if (valid) {
                    valid = tmpTitle.length() <= SingleTextFragment.MAX_TITLE_COUNT;
                    errorMessage = "Your title must be shorter then 70 characters long";
                }
            }



            // A poll is optional. With zero choices the post is a plain question; with exactly one
            // it is rejected; with two or more, every choice must pass manager.validate(). For
            // example, one filled choice shows the "2 or more choices" message, while three valid
            // choices pass.
            if (mcFragment != null) {
                MultipleChoiceManager manager = mcFragment.getManager();
                if (manager != null && manager.getCount() > 0) {
                    if(manager.getCount() < 2){
                        valid = false;
                        errorMessage = "You must have 2 or more choices in order to post a multiple choice question";
                    }else {
                        if (!manager.validate()) {
                            valid = false;
                            errorMessage = "All choices need to have some content within it or to be under 45 characters";
                        }
                    }
                }
            }


            // errorMessage holds the message of the last failed rule, so only one problem is shown at a
            // time.
            if (valid) {

                // Final copies, so the dialog's listener can read the values validated here.
                final String fTitle = tmpTitle;
                final String fContent = tmpContent;

                closeKeyboard();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Are you sure you're all set?");
                builder.setMessage("If you are, press \"SEND\" to continue.");

                builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new question sends token, sessionId, content, title and type, plus one
                        // entry per poll choice.
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                        String token = RobinLocalManager.findAccessToken(getApplicationContext());

                        nameValuePairs.add(new BasicNameValuePair("token", token));
                        nameValuePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getApplicationContext())));
                        nameValuePairs.add(new BasicNameValuePair("content", fContent));

                        bPost.setVisibility(View.INVISIBLE);
                        postTapped = true;

                        // POST_CREATE is the default; the editOrAnswer branch switches to
                        // COMMENT_CREATE and adds the question's postId.
                        Endpoint point = Endpoint.POST_CREATE;
                        if (editOrAnswer) {
                            point = Endpoint.COMMENT_CREATE;
                            nameValuePairs.add(new BasicNameValuePair("postId", postId));
                            nameValuePairs.add(new BasicNameValuePair("registerId", MainActivity.getRegistrationId(getApplicationContext())));
                        } else {
                            nameValuePairs.add(new BasicNameValuePair("title", fTitle));
                            if (mcFragment != null) {
                                MultipleChoiceManager manager = mcFragment.getManager();
                                // Choices are sent as indexed keys. For example, three choices
                                // produce inputStructure[choices][0], [1] and [2]. Without
                                // choices it is a plain question.
                                if (manager != null && manager.getCount() > 1) {
                                    nameValuePairs.add(new BasicNameValuePair("type", "choice"));
                                    List<String> items = manager.getChoiceTexts();
                                    for (int i = 0; i < items.size(); i ++){
                                        String item = items.get(i);
                                        nameValuePairs.add(new BasicNameValuePair("inputStructure[choices]["+i+"]", item));
                                    }
                                }else {
                                    nameValuePairs.add(new BasicNameValuePair("type", "question"));
                                }
                            } else {
                                nameValuePairs.add(new BasicNameValuePair("type", "question"));
                            }
                        }
                        RobinClient.call(point, QuestionsCommentsActivity.this, "checkPostResponse", getApplicationContext(), nameValuePairs);
                    }
                });
                builder.setNegativeButton("Wait", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Runs however the dialog closes: Wait, back, an outside tap, or after Send. After
                // Send, postTapped returns to false, but the Post button is already hidden.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        postTapped = false;
                    }
                });

                builder.show();
            } else {
                Toast.makeText(QuestionsCommentsActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Used both for a comment on a post and for an answer to a question. It sends token, content
     * and postId to COMMENT_CREATE.
     */
    private void createComment() {
        closeKeyboard();
        final String postComment = responseFragment.getResponse();
        if(!TextUtils.isEmpty(postComment)){
            // The capacity of 3 matches the three pairs added below.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

            String token = RobinLocalManager.findAccessToken(this);

            nameValuePairs.add(new BasicNameValuePair("token", token));
            nameValuePairs.add(new BasicNameValuePair("content", postComment));
            nameValuePairs.add(new BasicNameValuePair("postId", postId));
            RobinClient.call(Endpoint.COMMENT_CREATE, this, "checkPostResponse", getApplicationContext(), nameValuePairs);
            bPost.setVisibility(View.INVISIBLE);
            postTapped = true;
        }else {
            Toast t = Toast.makeText(getApplicationContext(), "Text is required to comment", Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            postTapped = false;
        }
    }

    /**
     * Named as the handler in each RobinClient.call. UI work inside it goes through runOnUiThread,
     * so it can be called from a thread other than the main one.
     */
    public void checkPostResponse(final JSONObject data) {
        // optInt gives 0 when "code" is missing, so such a reply takes the error branch.
        // optString("data") then gives an empty toast if that field is also missing.
        int code = data.optInt("code");
        // Success for a new question shows a review notice instead of notifying CALLBACK. The
        // screen finishes when that dialog closes.
        if(code == 200 && isQuestion && !editOrAnswer){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(QuestionsCommentsActivity.this);
                    builder.setTitle("Great Post!");
                    builder.setMessage("Hang tight while we review your questions before publishing/");

                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Finishing in the dismiss listener ends the screen whether the user taps Okay
                    // or dismisses the dialog another way.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });

                    builder.show();
                }
            });
        }else {
            if (code != 200 && code != 401) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Resetting postTapped and showing Post again lets the user retry after
                        // reading the server's message.
                        postTapped = false;
                        Toast.makeText(getApplicationContext(), data.optString("data"), Toast.LENGTH_SHORT).show();
                        bPost.setVisibility(View.VISIBLE);
                    }
                });
            }else if (code == 401) {
                // An expired login sends the user to LoginActivity with "justfinish" set. This
                // activity stays open underneath, with Post shown again for a retry.
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                i.putExtra("justfinish", true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        postTapped = false;
                        Toast.makeText(getApplicationContext(), "Your login has expired, please login again", Toast.LENGTH_LONG).show();
                        bPost.setVisibility(View.VISIBLE);
                    }
                });
                startActivity(i);
            }
            // Success for a comment, edit or answer: it sets the questions-list refresh flag, asks
            // CALLBACK to reload its comments, clears it, and closes the screen.
            if (code == 200) {
                UserQuestionsFragment.REFRESH = true;
                if (CALLBACK != null) {
                    CALLBACK.updateComments();
                }
                CALLBACK = null;
                finish();
            }
        }
    }

    @Override
    public void onBackPressed(){
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.question_comment_container);
        if(f != null) {
            if (f instanceof SingleTextFragment) {
                SingleTextFragment fragment = (SingleTextFragment)f;
                if(!fragment.isTitle()){
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // Returns the same title fragment instance that initView created.
                    transaction.replace(R.id.question_comment_container, titleFragment).commit();
                    callChangeButton();
                    bNext.setVisibility(View.VISIBLE);
                    bPost.setVisibility(View.GONE);
                }else {
                    super.onBackPressed();
                }
            }else if (f instanceof MultipleChoiceFragment) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.question_comment_container, contentFragment).commit();
                bNext.setVisibility(View.VISIBLE);
                bPost.setVisibility(View.GONE);
                callChangeButton();
            }else {
                closeKeyboard();
                super.onBackPressed();
            }
        }else {
            closeKeyboard();
            super.onBackPressed();
        }
    }

    /**
     * Hides the soft keyboard using the focused view's window token; when nothing has focus there
     * is no token, so it does nothing.
     */
    public void closeKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

}
