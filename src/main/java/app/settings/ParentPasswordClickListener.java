/*
 * Handles the button that changes the parent password on a ParentalControlFragment. Both text
 * fields must be non-empty, and the first must equal AppConfig.parentPassword exactly. When both
 * checks pass, the trimmed new value is saved under portalpass in the Preferences file and copied
 * into AppConfig.parentPassword. Each outcome shows its own toast.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import app.util.StringUtils;

import com.matrix.store4k.R;

public class ParentPasswordClickListener implements View.OnClickListener {

    public final ParentalControlFragment fragment;

    public ParentPasswordClickListener(ParentalControlFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {

        if (StringUtils.textEquals(fragment.parentPassField, "") || StringUtils.isEmpty(fragment.parentPassField) || StringUtils.textEquals(fragment.newPassField, "") || StringUtils.isEmpty(fragment.newPassField)) {
            Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.field_cannot_empty), Toast.LENGTH_SHORT).show();
        } else {
            // The old password is compared without trimming, but the new one is stored trimmed.
            // For example, " 1234 " entered as the new password is saved as "1234", and a later
            // change must type exactly "1234".
            if (!fragment.parentPassField.getText().toString().equals(AppConfig.parentPassword)) {
                Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.enter_correct_parent_password), Toast.LENGTH_LONG).show();
            }else {
                SharedPreferences prefs = fragment.getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("portalpass", fragment.newPassField.getText().toString().trim());
                // The value is written to disk before the in-memory copy is updated.
                editor.commit();
                AppConfig.parentPassword = fragment.newPassField.getText().toString().trim();
                Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.password_updated_successfully), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
