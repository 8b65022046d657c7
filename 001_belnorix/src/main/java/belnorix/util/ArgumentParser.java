/*
 * Looks up command-line switches marked by a leading '-' or '/', and reads a switch's value either
 * from an "=value" suffix or from a later array element. Names compare case-insensitively. Entries
 * without a marker are never matched as names, but they can be returned as values.
 */
package belnorix.util;

public class ArgumentParser {
    protected String[] args;

    public ArgumentParser(String[] args){
        this.args = args;
    }

    public boolean hasArgument(String name) {
        for(int x = 0; x < args.length; x++) {
            String arg = args[x];
            if(arg.length() == 0) continue;
            if(arg.charAt(0) != '-' && arg.charAt(0) != '/') continue;
            arg = StringUtil.ltrim(arg, '/');
            arg = StringUtil.ltrim(arg, '-');
            int eqpos = arg.indexOf('=');
            if(eqpos != -1) arg = arg.substring(0, eqpos);
            if(arg.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    public String getArgument(String name) {
        return getArgument(name, 0);
    }

    /**
     * argno selects the element after the switch: with {"-test", "--file=balbla", "/hop", "plop",
     * "plap"}, getArgument("hop", 1) reads index 2+1+1=4 and returns "plap".
     */
    public String getArgument(String name, int argno) {
        for(int x = 0; x < args.length; x++) {
            String arg = args[x];
            if(arg.length() == 0) continue;
            if(arg.charAt(0) != '-' && arg.charAt(0) != '/') continue;
            arg = StringUtil.ltrim(arg, '/');
            arg = StringUtil.ltrim(arg, '-');
            int eqpos = arg.indexOf('=');
            if(eqpos != -1) arg = arg.substring(0, eqpos);
            if(arg.equalsIgnoreCase(name)) {
                if(eqpos != -1) {
                    // The position of '=' is taken again in the untrimmed entry, because eqpos was
                    // measured after the leading markers were trimmed; "--file=balbla" yields
                    // "balbla".
                    int eqpos2 = args[x].indexOf('=');
                    return args[x].substring(eqpos2 + 1);
                } else {
                    int argp = x + argno + 1;
                    if(argp < args.length) {
                        String val = args[argp];
                        // An element that starts with a marker is another switch, so it yields
                        // null instead of a value.
                        if(val.charAt(0) != '-' && val.charAt(0) != '/') return val;
                    }
                }
            }
        }
        // Null means either the switch is absent or it has no value; hasArgument tells these
        // apart.
        return null;
    }

    public static void main(String[] args) {
        try {
            String[] sampleArgs = {"-test", "--file=balbla", "/hop", "plop", "plap"};
            ArgumentParser ap = new ArgumentParser(sampleArgs);
            System.out.println("test: " + ap.getArgument("file"));
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
