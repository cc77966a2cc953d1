/*
 * Manages the plugin's YAML config file through BungeeCord's configuration API. createFolders
 * makes the data folder and an empty config.yml, and setStandartCfg then fills in any missing
 * MySQL and update-check keys and saves them. The getConfig overloads load a file for reading.
 * Paths are built relative to the working directory under plugins/GroupChatPlus, not from pl's
 * data folder. Call createFolders before setStandartCfg, because getConfig returns null on any
 * IOException.
 */
package fr.BrideNor.GroupChatPlusBungee;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class FileManager {

    public void createFolders(GroupChatPlus pl){
        // mkdir creates only the last directory level, so the parent directory must already exist.
        if(!pl.getDataFolder().exists())
            pl.getDataFolder().mkdir();
        File configFile = getFile("", "config.yml");
        if(!configFile.exists()){
            try {
                configFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setStandartCfg(){
        Configuration cfg = getConfig("", "config.yml");
        // Each key is checked on its own, so values already in the file are kept and only absent
        // keys get a default; the file is rewritten after each key that is added.
        if(cfg.get("mySQL.Host") == null){
            cfg.set("mySQL.Host", "yourHost");
            saveFile(cfg, getFile("", "config.yml"));
        }
        if(cfg.get("mySQL.Port") == null){
            cfg.set("mySQL.Port", 3306);
            saveFile(cfg, getFile("", "config.yml"));
        }
        if(cfg.get("mySQL.Database") == null){
            cfg.set("mySQL.Database", "yourDatabase");
            saveFile(cfg, getFile("", "config.yml"));
        }
        if(cfg.get("mySQL.Username") == null){
            cfg.set("mySQL.Username", "yourUsername");
            saveFile(cfg, getFile("", "config.yml"));
        }
        if(cfg.get("mySQL.Password") == null){
            cfg.set("mySQL.Password", "yourPassword");
            saveFile(cfg, getFile("", "config.yml"));
        }
        if(cfg.get("gcp.CheckUpdate") == null){
            cfg.set("gcp.CheckUpdate", true);
            saveFile(cfg, getFile("", "config.yml"));
        }
    }

    private void saveFile(Configuration cfg, File file){
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(cfg, file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * path is appended directly to "plugins/GroupChatPlus", so "" gives the folder itself and a
     * subfolder needs a leading slash, e.g. "/data" gives plugins/GroupChatPlus/data/name.
     */
    public Configuration getConfig(String path, String name){
        try {
            return ConfigurationProvider.getProvider(YamlConfiguration.class).load(getFile(path, name));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when loading failed, so callers must check for null before use.
        return null;
    }

    public Configuration getConfig(File file){
        try {
            return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private File getFile(String path, String name){
        return new File("plugins/GroupChatPlus" + path, name);
    }
}
