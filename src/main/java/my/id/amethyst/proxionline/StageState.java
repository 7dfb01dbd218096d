package my.id.amethyst.proxionline;

import java.util.ArrayList;

public final class StageState {
    /**
     * stage starts as "stage".
     */
    public final ArrayList<FileOp> entries = new ArrayList<>();
    public String stage = "stage";
}
