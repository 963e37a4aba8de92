/*
 * Builds a screen whose password field is hidden and whose button, relabelled "Manage Categories",
 * calls HideCategoriesClickListener. The key listeners ParentPasswordKeyListener and
 * RequestButtonKeyListener also receive this fragment, so they can reach its fields and focusNext.
 * focusNext moves focus to the password field until it holds exactly four characters, then to the
 * button. The layout is picked once at creation: TV first, then tablet or mobile by the isTablet
 * resource.
 */
package app.settings;

import android.app.UiModeManager;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.matrix.store4k.R;

public class HideCategoriesFragment extends Fragment {

    /**
     * Assigned in onCreateView; stays null if the field lookup fails.
     */
    public EditText passwrdEnter;

    public Button sendBTn;

    public boolean isTablet;
    public DisplayMetrics displayMetrics;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Uses the _tv layout when HomeActivity.isTvDevice returns true for this UI mode manager and
        // density. Otherwise isTablet chooses between the tablet and mobile layouts.
        View i = inflater.inflate(HomeActivity.isTvDevice((UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE), displayMetrics.densityDpi) ? R.layout.fragment_hide_cat_tv : isTablet ? R.layout.fragment_hide_cat : R.layout.fragment_hide_cat_mobile, container, false);

        try {
            passwrdEnter = i.findViewById(R.id.parent_pass_et);
            // GONE hides the field and frees its space, but the reference is kept for focusNext
            // and the key listener below.
            passwrdEnter.setVisibility(View.GONE);


            sendBTn = i.findViewById(R.id.req_send_button);
            // The label is fixed in code, so it is not localized and replaces the button text from
            // the layout.
            sendBTn.setText("Manage Categories");
            // The listener gets the fragment so it can act on this screen's state.
            sendBTn.setOnClickListener(new HideCategoriesClickListener(this));


        }catch (Exception e){
            e.printStackTrace();
        }


        // A separate try, so if the block above failed and left a field null, the resulting error
        // is logged here rather than crashing view creation.
        try{


            passwrdEnter.setOnKeyListener(new ParentPasswordKeyListener(this));

            sendBTn.setOnKeyListener(new RequestButtonKeyListener(this));


        }catch (Exception e){
            e.printStackTrace();
        }


        return i;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    public void focusNext() {
        try{
            if (passwrdEnter != null) {
                // Example: "" or "123" (length 3) keep focus on the field; "1234" sends it to the
                // send button. With a null field nothing moves.
                if (passwrdEnter.getText().toString().isEmpty() || passwrdEnter.getText().length() != 4) {
                    passwrdEnter.requestFocus();
                } else {
                    sendBTn.requestFocus();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Public no-argument constructor the framework uses to recreate the fragment.
     */
    public HideCategoriesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }
}
