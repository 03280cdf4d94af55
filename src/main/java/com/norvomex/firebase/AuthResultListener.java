/*
 * Routes completion of account tasks that need only the response, email and password to the FBAuth
 * handler picked by kind: user creation, password sign-in, password reset or email verification.
 * Unlike the other auth listeners, it holds no FBAuth instance.
 */
package com.norvomex.firebase;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.norvomex.base.games.auth.IAuthResponse;

public final class AuthResultListener implements OnCompleteListener
{
    // Selects the FBAuth handler this callback forwards to.
    public final int kind;

    public final IAuthResponse response;
    public final String email;
    public final String password;

    public AuthResultListener(IAuthResponse response, String email, String password, final int kind)
    {
        this.kind = kind;

        this.response = response;
        this.email = email;
        this.password = password;
    }

    /**
     * Takes its arguments in a different order from the first constructor but stores them in the
     * same three fields.
     */
    public AuthResultListener(String email,  String password, IAuthResponse response, final int kind)
    {
        this.kind = kind;

        this.email = email;
        this.password = password;
        this.response = response;
    }

    @Override
    public final void onComplete(Task task)
    {
        // Kind 3, or any value outside 0 to 2, ends at the verification handler.
        switch (kind)
        {
            case 0:
                FBAuth.onCreateUserComplete(response, email, password, task);
                break;
            case 1:
                FBAuth.onPasswordSignInComplete(response, email, password, task);
                break;
            case 2:
                FBAuth.onPasswordResetComplete(response, email, password, task);
                break;
            default:
                FBAuth.onEmailVerificationComplete(response, email, password, task);
                break;
        }
    }

}
