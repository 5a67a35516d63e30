// Stand-in for Mega Showdown's aspect lists: the aspect entries ("key=value" or plain) a gimmick applies.
package com.github.yajatkaul.mega_showdown.api.codec;

import java.util.List;

public record AspectSet(List<String> aspects) {
    public AspectSet {
        aspects = aspects == null ? List.of() : List.copyOf(aspects);
    }
}
