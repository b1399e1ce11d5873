package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.util.Pair;

import com.jalnetra.wearlibrary.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class for working with voice commands (received as a list of recognized variants)
 */
public class VoiceCommands {
    /**
     * Variants longer than this are ignored
     */
    private static final int MAX_COMMAND_LENTGH = 30;

    /**
     * Find list of actions which match the received phrases. Actions are given as label / value pairs.
     *
     * @param rootContext   context
     * @param res           - received voice commands
     * @param inputButtons  - list of label -> action pairs
     */
    public static <T> List<Pair<String, T>> getActionCommands(Context rootContext, List<String> res, List<Pair<String, T>> inputButtons) {
        // There are up to three passes, and each runs only if the previous ones found nothing:
        // exact match, label contains the variant, variant contains the label. Each button gets at
        // most one result, from its first matching variant. Results pair the recognized variant,
        // not the label, with the value.
        List<Pair<String, T>> commands = new ArrayList<>();

        for (Pair<String, T> pair : inputButtons) {
            String inputVoiceMenuAction = pair.first.toLowerCase();
            for (String resCommand : res) {
                // Variants over 30 characters are skipped in every pass.
                if(resCommand.length() <= MAX_COMMAND_LENTGH) {
                    if (inputVoiceMenuAction.equals(resCommand.toLowerCase())) {
                        commands.add(new Pair<>(resCommand, pair.second));
                        break;
                    }
                }
            }
        }

        if (commands.size() == 0) {
            for (Pair<String, T> pair : inputButtons) {
                String inputTitle = pair.first.toLowerCase();
                for (String resCommand : res) {
                    if(resCommand.length() <= MAX_COMMAND_LENTGH) {
                        // An empty variant is contained in every label, so in this pass it matches
                        // every button.
                        if (inputTitle.contains(resCommand.toLowerCase())) {
                            commands.add(new Pair<>(resCommand, pair.second));
                            break;
                        }
                    }
                }
            }
        }

        if (commands.size() == 0) {
            for (Pair<String, T> pair : inputButtons) {
                String inputTitle = pair.first.toLowerCase();
                for (String resCommand : res) {
                    if(resCommand.length() <= MAX_COMMAND_LENTGH) {
                        if (resCommand.toLowerCase().contains(inputTitle)) {
                            commands.add(new Pair<>(resCommand, pair.second));
                            break;
                        }
                    }
                }
            }
        }

        return commands;
    }

    /**
     * Find "I said" command: "I said, lorem ipsum" returns the variant and the trimmed text after "I said".
     * Matching is case insensitive, the returned text keeps its case.
     */
    public static Pair<String, String> getISaidCommand(Context rootContext, List<String> res) {
        for (String resCommand : res) {
            String resCommandLowerCase = resCommand.toLowerCase();
            // No length limit applies here. The first variant containing the phrase wins, and the
            // text is cut after the phrase's first occurrence.
            String iSaid = rootContext.getResources().getString(R.string.voice_command_i_said).toLowerCase();
            if (resCommandLowerCase.contains(iSaid)) {
                String substring = resCommand.substring(resCommandLowerCase.indexOf(iSaid) + iSaid.length(), resCommand.length());
                return new Pair<>(resCommand, substring.trim());
            }
        }
        return null;
    }

    /**
     * Find the command "Cancel", "New search" or "Clear"
     */
    public static String getCancelSearchCommand(Context rootContext, List<String> res) {
        return getCommand(rootContext, res, new int[]{R.string.voice_command_cancel, R.string.voice_command_new_search, R.string.voice_command_clear});
    }

    /**
     * Find the command "Open", "Choose" or "Go"
     */
    public static String getOpenCommand(Context rootContext, List<String> res) {
        return getCommand(rootContext, res, new int[]{R.string.voice_command_open, R.string.voice_command_choose, R.string.voice_command_go});
    }

    /**
     * Find the command "Back", "Stop", "Finish" or "Close"
     */
    public static String getCancelActivityCommand(Context rootContext, List<String> res) {
        return getCommand(rootContext, res, new int[]{R.string.voice_command_back, R.string.voice_command_stop, R.string.voice_command_finish, R.string.voice_command_close});
    }

    /**
     * Returns the first variant, in list order, that contains any of the given words as a
     * substring. Variants over 30 characters are skipped. Returns null when nothing matches.
     */
    private static String getCommand(Context rootContext, List<String> res, int[] commandTexts) {
        boolean containsVoiceCommand;
        List<String> commands = new ArrayList<>();
        for (int commandText : commandTexts) {
            commands.add(rootContext.getResources().getString(commandText).toLowerCase());
        }
        for (String resCommand : res) {
            containsVoiceCommand = false;
            for (String command : commands) {
                if(resCommand.length() <= MAX_COMMAND_LENTGH) {
                    if (resCommand.toLowerCase().contains(command)) {
                        containsVoiceCommand = true;
                        break;
                    }
                }
            }
            if (containsVoiceCommand) {
                return resCommand;
            }
        }
        return null;
    }


}
