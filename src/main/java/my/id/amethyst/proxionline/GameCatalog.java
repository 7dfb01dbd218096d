package my.id.amethyst.proxionline;

import java.util.LinkedHashMap;

public abstract class GameCatalog {
    public static final LinkedHashMap<String, GameConfig> games = new LinkedHashMap<>();

    static {
        var dfm = new GameConfig("dfm-cn", "DFM", "Delta Force · 三角洲行动", "com.tencent.tmgp.dfm");
        dfm.targets.put("dfm-cn-login-entry", "UE4Game/DeltaForce/DeltaForce/Saved/LuaDebug/LuaSource/DFM/BusinessEntrance/EntranceFlow.lua");
        games.put(dfm.id, dfm);

        var dfmGr = new GameConfig("dfm-gr", "DFM", "Delta Force Garena", "com.garena.game.df");
        dfmGr.targets.put("dfm-gr-entry", "UE4Game/DeltaForce/DeltaForce/Saved/LuaDebug/LuaSource/DFM/BusinessEntrance/EntranceFlow.lua");
        games.put(dfmGr.id, dfmGr);

        var dfmGl = new GameConfig("dfm-gl", "DFM", "Delta Force Global", "com.proxima.dfm");
        dfmGl.targets.put("dfm-gl-login-entry", "UE4Game/DeltaForce/DeltaForce/Saved/LuaDebug/LuaSource/DFM/BusinessEntrance/EntranceFlow.lua");
        games.put(dfmGl.id, dfmGl);

        var ab = new GameConfig("ab-cn", "AB", "Arena Breakout", "com.tencent.mf.uam");
        ab.targets.put("ab-pak", "UE4Game/UAGame/UAGame/Saved/Paks/pakchunk0-Android_ASTC_1.0.167.7_11_p.pak");
        ab.targets.put("ab-sig", "UE4Game/UAGame/UAGame/Saved/Paks/pakchunk0-Android_ASTC_1.0.167.7_11_p.sig");
        games.put(ab.id, ab);

        var abGl = new GameConfig("ab-gl", "AB", "Arena Breakout Global", "com.proximabeta.mf.uamo");
        abGl.targets.put("ab-gl-pak", "UE4Game/UAGame/UAGame/Saved/Paks/pakchunk0-Android_ASTC_1.0.249.4_200_p.pak");
        abGl.targets.put("ab-gl-sig", "UE4Game/UAGame/UAGame/Saved/Paks/pakchunk0-Android_ASTC_1.0.249.4_200_p.sig");
        games.put(abGl.id, abGl);

        var valorant = new GameConfig("vlr-cn", "VLR", "Valorant", "com.tencent.tmgp.codev");
        valorant.targets.put("vlr-pak", "UE4Game/CodeV/CodeV/Saved/Paks/patch_1.25.0.3470_game_No17.android.pak");
        games.put(valorant.id, valorant);
    }

    public static GameConfig find(String id) {
        GameConfig config = games.get(id);
        if (config == null) throw new IllegalArgumentException("Unknown game.");
        return config;
    }
}
