/*
 * Shows a list of questions, each as a group of radio buttons, gathers the chosen answers and
 * submits them for verification. Questions come from the arguments set by newInstance.
 * buildQuestions turns them into buttons whose listener records choices in the responses map,
 * keyed by question id. The authenticate button submits once every question has an entry. The web
 * service callbacks dismiss the progress dialog, toast failures, open the list screen after a
 * successful submit, or rebuild the form from a new question list.
 */
package com.branovik.android.splashid.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.networkhandler.WebServiceCallback;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.shield.entities.Answer;
import com.branovik.android.splashid.shield.entities.AnswerResponse;
import com.branovik.android.splashid.shield.entities.Question;
import com.branovik.android.splashid.utils.SplashIDConstants.Operation;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.splashidandroid.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * {@link IDVerificationFragment} is a {@link Fragment} implementation to show
 * dynamic questions to user and collect their responses.
 * 
 */
public class IDVerificationFragment extends Fragment implements WebServiceCallback {

	/**
	 * Raw list of Question objects, set from the arguments in onCreateView and replaced by a
	 * results list in onSuccess.
	 */
	ArrayList questions;
	WebServiceManager serviceManager = new WebServiceManager();
	/**
	 * Maps a question id to the AnswerResponse holding its selected answer ids and numbers. A
	 * question has an entry only while one of its answers is selected, so the map's size counts
	 * answered questions.
	 */
	HashMap responses = new HashMap();
	ProgressDialog progressDialog = null;
	/**
	 * Bound to the main looper, so callbacks on any thread can drive the dialog: message 1 shows
	 * it and any other message dismisses it. The dialog is created on first show and reused.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				if (progressDialog == null)
					progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage("Authenticating..");
				progressDialog.show();
			} else if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		};

	};

	/**
	 * Instantiates new fragment instance.
	 * 
	 * @return {@link IDVerificationFragment} fragment instance.
	 */
	public static IDVerificationFragment newInstance(ArrayList<Question> questions) {
		// Stores the list under the key that getQuestions reads; a fragment made without these
		// arguments would fail there, since getArguments is then null.
		IDVerificationFragment fragment = new IDVerificationFragment();
		Bundle args = new Bundle();
		args.putSerializable("questions", questions);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Retrieves list of questions.
	 * 
	 * @return {@link ArrayList} of question to be shown to user.
	 */
	ArrayList getQuestions() {

		return (ArrayList) getArguments().getSerializable("questions");

	}

	/**
	 * Builds the dynamic layout based on the questions received from Shield
	 * service.
	 */
	@SuppressWarnings("deprecation")
	void buildQuestions(View view) {
		if (view != null) {

			LinearLayout root = (LinearLayout) view.findViewById(R.id.ll_root_layout);
			// Clearing first makes a rebuild replace the previous questions instead of adding to
			// them.
			root.removeAllViews();
			for (int i = 0; i < questions.size(); i++) {
				LinearLayout questionLayout = new LinearLayout(getActivity());
				questionLayout.setBackgroundResource(R.drawable.view_border);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(3, 3, 3, 3);
				questionLayout.setLayoutParams(layoutParams);
				questionLayout.setPadding(3, 3, 3, 3);
				questionLayout.setOrientation(LinearLayout.VERTICAL);
				TextView txtQuestion = new TextView(getActivity());
				txtQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
				txtQuestion.setText(((Question) questions.get(i)).getQuestion());
				questionLayout.addView(txtQuestion);

				ArrayList<Answer> answers = ((Question) questions.get(i)).getAnswers();
				RadioButton button;
				// Each question gets its own group, so selecting an answer unchecks only other
				// answers to the same question.
				RadioGroup radioGroup = new RadioGroup(getActivity());
				for (int j = 0; j < answers.size(); j++) {
					button = new RadioButton(getActivity());
					button.setText(answers.get(j).getAnswer());
					button.setTextColor(getResources().getColor(R.color.header_color));
					// Ids and numbers are tagged onto each button so the listener can read them
					// back. The listener casts every tag to String, so these getters must return
					// strings.
					button.setTag(R.string.question_id, ((Question) questions.get(i)).getQuestionId());
					button.setTag(R.string.answer_id, answers.get(j).getAnswerChoiceId());
					button.setTag(R.string.question_number, ((Question) questions.get(i)).getQuestionNumber());
					button.setTag(R.string.answer_number, answers.get(j).getAnswerNumber());

					button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							String question_id = (String) buttonView.getTag(R.string.question_id);
							String answer_id = (String) buttonView.getTag(R.string.answer_id);
							String answer_number = (String) buttonView.getTag(R.string.answer_number);
							String ques_number = (String) buttonView.getTag(R.string.question_number);
							// The first event for a question creates its entry with one answer.
							// Selecting another answer in the same group also unchecks the
							// previous one, and that callback removes the old ids, so the entry
							// ends up holding only the new choice.
							if (responses.get(question_id) == null) {
								ArrayList<String> ariArrayList = new ArrayList<String>();
								ArrayList<String> ariArrayList2 = new ArrayList<String>();
								ariArrayList2.add(answer_id);
								ariArrayList.add(answer_number);
								AnswerResponse answerResponse = new AnswerResponse();
								answerResponse.setAnswerChoiceIds(ariArrayList2);
								answerResponse.setAnswerNumbers(ariArrayList);
								answerResponse.setQuestionNumber(ques_number);
								responses.put(question_id, answerResponse);
							} else {
								if (isChecked) {
									AnswerResponse answerResponse = (AnswerResponse) responses.get(question_id);
									answerResponse.getAnswerChoiceIds().add(answer_id);
									answerResponse.getAnswerNumbers().add(answer_number);
								} else {
									AnswerResponse answerResponse = (AnswerResponse) responses.get(question_id);
									answerResponse.getAnswerChoiceIds().remove(answer_id);
									answerResponse.getAnswerNumbers().remove(answer_number);
									// An empty entry is removed so the size check on authenticate
									// counts only answered questions.
									if (answerResponse.getAnswerChoiceIds().size() == 0) {
										responses.remove(question_id);
									}
								}
							}

						}
					});
					radioGroup.addView(button);
				}

				questionLayout.addView(radioGroup);
				root.addView(questionLayout);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// Pending show requests are dropped and the dialog is dismissed and cleared, so a late
		// message cannot show it over a destroyed view and the next show builds a dialog for the
		// current activity.
		handler.removeMessages(1);
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = null;
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_idverification, null);
		view.findViewById(R.id.btn_authenticate).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Example: with three questions and two answered, the sizes differ and the user is
				// asked to answer all. Submission goes ahead only when the counts match or when
				// questions is null.
				if (questions != null && responses != null && !(questions.size() == responses.size())) {
					Toast.makeText(getActivity(), "Please answer all the questions to proceed", Toast.LENGTH_SHORT)
							.show();

				} else {

					// Message 1 shows the dialog before the request; the failure callbacks and the
					// success callbacks without an Object result send 0 to dismiss it.
					handler.sendEmptyMessage(1);
					// Sends the operation code, the value from getShieldSubID and the responses
					// map, with this fragment as the callback.
					new WebServiceManager().submitIDVerification(Operation.SUBMIT_ID_REQ_CODE,
							SplashIDSharedPreferences.getShieldSubID(getActivity()), responses, IDVerificationFragment.this);
				}
			}
		});
		// Questions must be read before buildQuestions, which iterates them.
		questions = getQuestions();
		buildQuestions(view);

		return view;
	}

	@Override
	public void onFailure(Operation operation, SplashIDException exception) {
		handler.sendEmptyMessage(0);
		// The toast appears only when the exception has a message and the fragment is still
		// attached. The activity is captured once so the runnable uses the same one.
		final String message = exception != null ? exception.getMessage() : null;
		final Activity activity = getActivity();
		if (activity != null && message != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onSuccess(Operation operation, int statusCode, String message, Object object) {

	}

	@Override
	public void onFailure(Operation operation, int statusCode, final String message) {
		handler.sendEmptyMessage(0);
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

				}
			});

		}
	}

	@Override
	public void onSuccess(final Operation operation, int statusCode, String message) {

		handler.sendEmptyMessage(0);

		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Attachment is checked again inside the runnable, because the fragment can
					// detach between posting and running. The host is cast to HomeScreenActivity
					// to show the list fragment through goToPortraitView.
					if (operation == Operation.SUBMIT_ID_REQ_CODE && getActivity() != null) {
						SplashIDShieldListFragment listFragment1 = SplashIDShieldListFragment.newInstance();
						((HomeScreenActivity) getActivity()).goToPortraitView(listFragment1, null, null);

					}

				}
			});
		}

	}

	@Override
	public void onSuccess(Operation operation, int statusCode, String message, ArrayList<?> results) {
		handler.sendEmptyMessage(0);

		// A new result list replaces the questions and clears old answers, then the form is
		// rebuilt on the UI thread; buildQuestions does nothing if the view is already gone.
		questions = results;
		responses.clear();
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					buildQuestions(getView());

				}
			});

		}

	}

}
