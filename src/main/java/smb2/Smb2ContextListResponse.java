/*
 * Decodes a reply whose fixed part must report 9, then parses a context block located by an offset
 * and a length into an array of k_2 contexts. getContexts returns null until L0 has run. The type
 * given by the request selects the reader, and only type 3 parses anything.
 */
package smb2;

import d6.h_2;

import f7.k_2;

import app.protocol.g_2;

import java.util.ArrayList;
import java.util.List;

public class Smb2ContextListResponse extends s6.d_2 {
    private k_2[] contexts;

    private final byte type;



    public Smb2ContextListResponse(h_2 context, byte type) {
        super(context);

        this.type = type;
    }



    private m6.c_2 createContextReader() {
        // Any other type yields null, so the loop ends at once with no contexts and offset left at
        // contextOffset.
        return type == 3 ? new m6.c_2(v0(), true) : null;
    }



    @Override
    protected int L0(byte[] buffer, int offset) throws g_2 {
        int originOffset = offset;

        int structureSize = b7.a_2.a(buffer, offset);
        if (structureSize != 9) {
            throw new g_2("Expected structureSize = 9");
        }

        offset += 2;
        int contextOffset = b7.a_2.a(buffer, offset) + z0();

        offset += 2;
        int contextLength = b7.a_2.b(buffer, offset);

        // The sum is computed as a long so that a large offset plus length cannot wrap to a small
        // int and pass the check.
        if (contextOffset < 0 || contextLength < 0 || (long) contextOffset + contextLength > buffer.length) {
            throw new g_2("Context buffer exceeds message bounds");
        }

        offset += 4;

        List<k_2> contextList = new ArrayList<>();
        m6.c_2 contextReader;
        int length;

        // Parsing starts at the declared context buffer offset. Each reader receives the full
        // contextLength.
        offset = contextOffset;
        do {
            contextReader = createContextReader();
            if (contextReader == null) {
                break;
            }

            contextReader.f(buffer, offset, contextLength);
            contextList.add(contextReader);

            length = contextReader.k();
            // A non-positive length ends parsing, so a reader that consumes nothing cannot loop
            // forever. Example: with contextOffset 120 and contextLength 40, readers using 24 and
            // then 16 bytes stop at 160.
            if (length <= 0) {
                break;
            }

            offset += length;
        } while (offset < contextOffset + contextLength);

        contexts = contextList.toArray(new k_2[contextList.size()]);

        return offset - originOffset;
    }

    @Override
    protected int W0(byte[] buffer, int offset) {
        return 0;
    }



    public k_2[] getContexts() {
        return contexts;
    }
}
