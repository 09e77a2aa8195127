import java.net.ServerSocket;

public class Servidor {
    public static void main(String[] args) {

        ServerSocket serv = null;
        new Worker();// starts a thread that manages the server
    }
}
