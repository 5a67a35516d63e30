// Stand-in for NeoForge's IConfigSpec: a config description that can take a loaded config file.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;

public interface IConfigSpec {
    /** Whether the config holds every value with a valid type and range. */
    boolean isCorrect(UnmodifiableCommentedConfig config);
    /** Puts defaults in place of missing or invalid values, drops unknown ones, sets the comments. */
    void correct(CommentedConfig config);
    void acceptConfig(ILoadedConfig config);

    interface ILoadedConfig {
        CommentedConfig config();
        void save();
    }
}
