/*
 * Builds and shows the app's alert dialogs through a support-library DialogFragment. The static
 * show methods replace any fragment tagged "dialog" with a new instance whose arguments choose
 * what to show: "dialog" holds an id, "msgs" a server text, "msg" a string resource id, and the
 * transfer-cancel dialog adds its own fields. When the fragment builds its dialog, onCreateDialog
 * checks server text first, then a nonzero message resource, and only then switches on the dialog
 * id. The public create builders can also be used directly. Server texts that are empty, or that
 * equal a known hint key, are swapped for localized strings before display.
 */
package de.pelnevan.comunio2018;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class MessageDialogFragment extends android.support.v4.app.DialogFragment {

    /**
     * The resource text is the dialog's only text: what the check found.
     */
    private static Dialog createDialogFromResId(final android.support.v4.app.FragmentActivity activity, final int resId, final boolean finishOnClick) {
        // Passes a null title, so the dialog shows only the message. The one caller passes true,
        // so Ok also finishes the activity.
        return MessageDialogFragment.createMessageDialog(activity, null, resId, finishOnClick);
    }

    /**
     * Ok dismisses the dialog and, when finishOnClick is true, also finishes the activity captured
     * here; a null title shows none.
     */
    public static Dialog createMessageDialog(final android.support.v4.app.FragmentActivity activity, final String title, final int resId, final boolean finishOnClick) {
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(resId).setPositiveButton(R.string.Ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishOnClick) {
                            activity.finish();
                        }
                    }
                }
        ).create();
    }

    public static Dialog createServerMessageDialog(final android.support.v4.app.FragmentActivity activity, final String title, final String resText, final boolean finishOnClick) {
        // resText must not be null, since its length is read. Any text other than the three hint
        // keys is shown unchanged.
        String message = resText;
        // an empty message or a known hint key is replaced by the localized text
        if (message.length() == 0) {
            message = activity.getResources().getString(R.string.connection_error_msg);
        } else if (message.compareTo("TRADABLE_BANNED_FROM_MARKET_HINT") == 0) {
            message = activity.getResources().getString(R.string.tradable_banned_from_market_hint);
        } else if (message.compareTo("TRADABLE_HAS_ACCEPTED_OFFER_HINT") == 0) {
            message = activity.getResources().getString(R.string.tradable_has_accepted_offer_hint);
        } else if (message.compareTo("TRADABLE_NOT_PUT_ON_MARKET_FURTHER_ALLOWED_HINT") == 0) {
            message = activity.getResources().getString(R.string.tradable_not_put_on_market_further_allowed_hint);
        }
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(R.string.Ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishOnClick) {
                            activity.finish();
                        }
                    }
                }
        ).create();
    }


    /**
     * The text goes under "msgs", which onCreateDialog checks first, so the given id does not
     * affect what is shown.
     */
    private static MessageDialogFragment newMessageInstance(int id, String message) {
        MessageDialogFragment f = new MessageDialogFragment();

        Bundle args = new Bundle();
        args.putInt("dialog", id);
        args.putString("msgs", message);
        f.setArguments(args);
        return f;
    }

    /**
     * The old dialog is removed and the new one added in one transaction, and show commits it.
     * Because of the back stack entry, Back reverses the whole transaction.
     */
    static void showDialogById(final android.support.v4.app.FragmentActivity activity, final int id) {
        android.support.v4.app.FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        android.support.v4.app.Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack((String) null);
        // newDialogInstance stores msg 0, so onCreateDialog skips the message-resource branch and
        // picks the dialog from the switch.
        MessageDialogFragment f = newDialogInstance(id);
        f.show(ft, "dialog");
    }

    /**
     * Adds and commits directly rather than calling show, with the same tag. messages must not be
     * null, because createServerMessageDialog reads its length.
     */
    static void showServerMessage(final android.support.v4.app.FragmentActivity activity, final String messages) {
        android.support.v4.app.FragmentTransaction ftt = activity.getSupportFragmentManager().beginTransaction();
        android.support.v4.app.Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ftt.remove(prev);
        }
        MessageDialogFragment f = MessageDialogFragment.newMessageInstance(R.attr.dialogServerMessage, messages);
        ftt.addToBackStack((String) null);

        ftt.add(f, "dialog");
        ftt.commit();

    }

    /**
     * The arguments carry no "msg" or "msgs" key, so onCreateDialog reaches the switch and reads
     * transferId and transferText back from the arguments.
     */
    static void showTransferCancelDialog(final android.support.v4.app.FragmentActivity activity, final String transferText, final int transferWatchlistId) {
        android.support.v4.app.FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        android.support.v4.app.Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack((String) null);
        MessageDialogFragment frag = new MessageDialogFragment();

        Bundle args = new Bundle();
        args.putInt("dialog", R.attr.dialogAdminTransferCancel);
        args.putInt("transferId", transferWatchlistId);
        args.putString("transferText", transferText);
        frag.setArguments(args);

        frag.show(ft, "dialog");
    }

    /**
     * Maps the text the same way as createServerMessageDialog. Retry calls
     * SessionManager.openSplashScreen and the negative button calls
     * SessionManager.openSplashForAccount, so neither button just closes the dialog.
     */
    public static Dialog createConnectionErrorDialog(final android.support.v4.app.FragmentActivity activity, final String errorMessage) {
        String message = errorMessage;
        if (message.length() == 0) {
            message = activity.getResources().getString(R.string.connection_error_msg);
        } else if (message.compareTo("TRADABLE_BANNED_FROM_MARKET_HINT") == 0) {
            message = activity.getResources().getString(R.string.tradable_banned_from_market_hint);
        } else if (message.compareTo("TRADABLE_HAS_ACCEPTED_OFFER_HINT") == 0) {
            message = activity.getResources().getString(R.string.tradable_has_accepted_offer_hint);
        } else if (message.compareTo("TRADABLE_NOT_PUT_ON_MARKET_FURTHER_ALLOWED_HINT") == 0) {
            message = activity.getResources().getString(R.string.tradable_not_put_on_market_further_allowed_hint);
        }
        return new AlertDialog.Builder(activity).setTitle(R.string.connection_error).setMessage(message).setPositiveButton(R.string.connection_error_retry,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SessionManager.openSplashScreen((Activity) activity);

                    }
                }).setNegativeButton(R.string.connection_error_logout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SessionManager.openSplashForAccount(activity);
            }
        }).create();
    }
    /**
     * code is a string resource id shown under the title "Server Message". A code of 0 counts as
     * no message in onCreateDialog, which then falls through to the switch.
     */
    static void showServerMessageCode(final android.support.v4.app.FragmentActivity activity, final int code) {
        android.support.v4.app.FragmentTransaction ftt = activity.getSupportFragmentManager().beginTransaction();
        android.support.v4.app.Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ftt.remove(prev);
        }
        MessageDialogFragment f = MessageDialogFragment.newServerMessageInstance(R.attr.dialogServerMessage, code);
        ftt.addToBackStack((String) null);

        ftt.add(f, "dialog");
        ftt.commit();

    }

    /**
     * Stores the resource id under "msg", which onCreateDialog only uses when it is nonzero.
     */
    private static MessageDialogFragment newServerMessageInstance(int id, int code) {
        MessageDialogFragment f = new MessageDialogFragment();

        Bundle args = new Bundle();
        args.putInt("dialog", id);
        args.putInt("msg", code);
        f.setArguments(args);
        return f;
    }
    private static MessageDialogFragment newDialogInstance(int id) {
        MessageDialogFragment f = new MessageDialogFragment();

        Bundle args = new Bundle();
        args.putInt("dialog", id);
        args.putInt("msg", 0);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // "msgs" is checked before "msg", so a server text wins over a resource id. For example,
        // msg 0 with dialog id dialogWrongUsername skips both branches and reaches the switch.
        int dialogId = getArguments().getInt("dialog");
        if (getArguments().containsKey("msgs")) {
            String msgs = getArguments().getString("msgs");
            return MessageDialogFragment.createServerMessageDialog(getActivity(), "Server Message", msgs, false);
        } else if (getArguments().containsKey("msg")) {
            int msg = getArguments().getInt("msg");
            if (msg != 0) {
                return MessageDialogFragment.createMessageDialog(getActivity(), "Server Message", msg, false);
            }
        }

        switch (dialogId) {
            case R.attr.dialogWrongUsername:
                // This dialog, like login-disabled and timeout, has only a title and an Ok button
                // that does nothing beyond closing it.
                return new AlertDialog.Builder(getActivity()).setTitle("wrong username/password").setPositiveButton(R.string.Ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();

            // For these four string ids the dialog id is also the message text, and Ok finishes
            // the activity.
            case R.string.OfferTooLow:
            case R.string.OnlyNumbers:
            case R.string.PlayerNotLongerOnMarket:
            case R.string.ServerError:
                return MessageDialogFragment.createDialogFromResId(getActivity(), dialogId, true);

            case R.attr.dialogLoginDisabled:
                return new AlertDialog.Builder(getActivity()).setTitle("Login temporarily disabled. Please try again later.").setPositiveButton(
                        R.string.Ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
            case R.attr.dialogHttpTimeout:
                return new AlertDialog.Builder(getActivity()).setTitle("Connection timeout. Please try again later.").setPositiveButton(
                        R.string.Ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();

            // Ok and Cancel cast getActivity() to ActivityLineup, so this dialog may only be shown from that
            // activity.
            case R.attr.dialogLineupNotSaved:
                return new AlertDialog.Builder(getActivity()).setTitle("Do you want to save your lineup?").setPositiveButton(R.string.Ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ActivityLineup) getActivity()).saveLineup();
                            }
                        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ActivityLineup) getActivity()).revertLineup();
                    }
                }).create();

            // Ok casts getActivity() to ActivityAdmin and cancels the transfer with the id stored in the
            // arguments.
            case R.attr.dialogAdminTransferCancel:
                // Read from the arguments rather than from fields, because the framework keeps
                // arguments when it re-creates the fragment.
                final String transferText = getArguments().getString("transferText");
                final int transferId = getArguments().getInt("transferId");
                return new AlertDialog.Builder(getActivity()).setTitle(R.string.confirm_transfer_cancel).setMessage(transferText).setPositiveButton(R.string.Ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ActivityAdmin) getActivity()).cancelTransfer(transferId);
                            }
                        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
            // The title reads SessionManager.currentUser at build time, so that user must be set;
            // Ok casts getActivity() to ActivityAccount.
            case R.attr.dialogDeleteAccount:
                return new AlertDialog.Builder(getActivity()).setTitle("delete " + SessionManager.currentUser.username + " on " + SessionManager.currentUser.domain
                                + "?")
                        .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((ActivityAccount) getActivity()).reloadAccounts();
                            }
                        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
        }

        // Any id not handled above, including dialogServerMessage with msg 0, ends here and no
        // dialog is returned.
        return null;

    }
}
