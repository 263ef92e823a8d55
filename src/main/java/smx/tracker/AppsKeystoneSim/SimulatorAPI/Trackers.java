/*
 * Holds one tracker's name, IP address, classmate name and three-element position and rotation,
 * and formats them as a fixed-width row for the tracker list. The pose getters return fresh
 * copies. The constructors and setters keep the arrays they are given, and clone shares those
 * arrays.
 */
package smx.tracker.AppsKeystoneSim.SimulatorAPI;

/** trackers of keystone
*/
public class Trackers implements Cloneable{

    private String tracker_name;          // tracker name
    private String ip_address;            // tracker IP address
    private String classmate;             // classmate of tracker
    private double[] position;            // absolute position of tracker
    private double[] rotation;            // absolute rotation of tracker

    /** Default constructor */
    public Trackers(){

        tracker_name = "";
        ip_address = "";
        classmate = "";
        position = new double[3];
        rotation = new double[3];

    }
    
    /**
     * Object.clone copies the fields, so the clone shares the position and rotation arrays with
     * the original until a setter replaces them.
     */
    public Object clone(){
        try{
            return (Trackers)super.clone();
        }catch(CloneNotSupportedException e){
            return null;
        }    
        
    }

    // Constructor with argument
    public Trackers(String nam,String add,
                    double[] pos,double[] rot){
        // Here classmate stays null, and the given arrays are kept rather than copied.
        tracker_name = nam;
        ip_address = add;
        position = pos;
        rotation = rot;

    }    // end Constructor with argument    

    /**
     * Pads str with spaces up to length, or cuts it to length, and a null str gives an empty
     * string. For example, ("ab", 4) gives "ab  " and ("abcdef", 4) gives "abcd".
     */
    public String addString( String str, int length ){
        String s = "";
        if (str != null){
            if( length > str.length() ){
                s += str;
                for( int i = 0 ; i < ( length - str.length() ); i++)
                    s += " ";
            }
            else
            s += str.substring(0, length);
        }
        return s;
    }
    
    // Method to get information about the tracker
    public String getInfoForTrackerList(){

        // Builds five spaces, then the name in 45 columns and the IP in 30, for 80 characters when
        // neither is null.
        String s= "";
        s += addString("", 5);
        s +=addString(tracker_name, 45);
        s +=addString(ip_address, 30);
        return s;

    }

    // get/set Methods
    public void setName( String name )
    {
        tracker_name = name;
    }

    public void setIPAddress( String address )
    {
        ip_address = address;
    }

    public void setClassmate( String classmate )
    {
        this.classmate = classmate;
    }

    /**
     * Stores the given arrays directly, exactly as setRelPosition does.
     */
    public void setAbsPosition( double pos[], double rot[] )
    {
        position = pos;
        rotation = rot;
    }
    public void setRelPosition( double pos[], double rot[] )
    {
        position = pos;
        rotation = rot;
    }
    public String getName(){
        return tracker_name;
    }

    public String getIPAddress(){
        return ip_address;
    }
    public String getClassmate(){
        return classmate;
    }

    /**
     * Copies the first three entries, so the stored array must hold at least three. Changes made
     * to the result do not reach this tracker.
     */
    public double[] getPosition(){

        double temp[] = new double[3];
        System.arraycopy( position, 0, temp, 0,3 );
        return temp;

    }

    public double[] getRotation(){

        double temp[] = new double[3];
        System.arraycopy( rotation, 0, temp, 0,3 );
        return temp;

    }

}
