/*
 * Shows a form with two code fields and a send button, choosing a TV, tablet or phone layout when
 * the view is created. Button clicks go to a ParentPasswordClickListener, and key presses on all
 * three views go to key listener objects, each built with this fragment. validatePasswords is
 * public and moves focus among the fields and the button according to how many characters each
 * field holds. The view fields are assigned only in onCreateView, so they stay null until it has
 * run.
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

public class ParentalControlFragment extends Fragment {

    public boolean isTablet;
    public EditText parentPassField;
    public EditText newPassField;
    public Button requestButton;


    public DisplayMetrics displayMetrics;

    public ParentalControlFragment() {
        // Required empty public constructor

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The TV check wins: when HomeActivity.isTvDevice holds, the TV layout is used whatever
        // isTablet says; otherwise isTablet picks the tablet or the phone layout.
        isTablet=getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        UiModeManager uiModeManager = (UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE);
        // Inflate the layout for this fragment
        View view=inflater.inflate(HomeActivity.isTvDevice(uiModeManager,displayMetrics.densityDpi)? R.layout.fragment_parental_control_tv:isTablet? R.layout.fragment_parental_control:R.layout.fragment_parental_control_mobile, container, false);
        // If the chosen layout lacks one of these ids, the button is null and setOnClickListener
        // throws; the exception is only printed, so the view is still returned and later code sees
        // null fields.
        try
        {
            parentPassField=(EditText) view.findViewById(R.id.parent_pass_et);
            newPassField=(EditText) view.findViewById(R.id.new_pass_et);
            requestButton=(Button) view.findViewById(R.id.req_send_button);
            requestButton.setOnClickListener(new ParentPasswordClickListener(this));
        }

        catch (Exception e){e.printStackTrace();}
        // A separate try, so a failure in the block above does not stop key listeners from being
        // attached to whichever fields were found.
        try
        {
            parentPassField.setOnKeyListener(new ParentPasswordKeyListener(this));
            newPassField.setOnKeyListener(new ParentPasswordKeyListener(this));
            requestButton.setOnKeyListener(new RequestButtonKeyListener(this));
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    // Moves focus to the send button once both 4-digit codes are entered, otherwise to the field still missing
    public void validatePasswords()
    {
        try
        {
            // Nothing happens until onCreateView has assigned both fields.
            if(parentPassField!=null && newPassField !=null)
            {
                if(!parentPassField.getText().toString().isEmpty() && parentPassField.getText().length()==4 && !newPassField.getText().toString().isEmpty() && newPassField.getText().length()==4)
                {
                    requestButton.requestFocus();
                }
                else
                {
                    // Example: parent field "12" and new field "5678" land here, sending focus
                    // back to the parent field; "1234" and "56" take the next branch instead.
                    if(parentPassField.getText().length()!=4 && newPassField.getText().length()==4)
                    {
                        parentPassField.requestFocus();
                    }
                    else if(parentPassField.getText().length()==4 && newPassField.getText().length()!=4)
                    {
                        newPassField.requestFocus();
                    }
                    else
                    {
                        // Reached when neither field holds four characters, so the parent field is
                        // filled first.
                        parentPassField.requestFocus();
                    }
                }
            }
        }

        catch (Exception e){e.printStackTrace();}
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

}
